// Stand-in for the HX ad SDK's internals (an ad service, not rebuilt here): the init config.
package com.welbetia.sdk.api;

public class HXConfig {
    public String appId;
    public boolean limitPersonalAds;
    public HXCustomController customController;
    /** -1 restores the previous uncaught-exception handler; 1 and 0 install the SDK's. */
    public int exceptionMode;
    /** {@link CompatEnv#MODE_SUPPORT_V4} for a host on the support library, 0 for AndroidX. */
    public int compatMode;
}
