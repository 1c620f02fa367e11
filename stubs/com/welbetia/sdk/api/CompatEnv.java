// Stand-in for the HX ad SDK's internals (an ad service, not rebuilt here): the host's compat mode.
package com.welbetia.sdk.api;

public final class CompatEnv {
    public static final int MODE_SUPPORT_V4 = 1;
    private static volatile int compatMode;

    private CompatEnv() {}

    public static void init(int mode) {
        compatMode = mode;
    }

    public static boolean isV4() {
        return compatMode == MODE_SUPPORT_V4;
    }
}
