// Stand-in for the HX ad SDK's internals (an ad service, not rebuilt here): keeps whether the host uses the support library.
package com.welbetia.sdk.common.compat;

public final class HostCompat {
    private static volatile boolean v4Mode;

    private HostCompat() {}

    public static void setV4Mode(boolean enabled) {
        v4Mode = enabled;
    }
}
