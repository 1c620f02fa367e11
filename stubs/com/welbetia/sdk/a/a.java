// Stand-in for the HX ad SDK's internals (an ad service, not rebuilt here): starts a log message.
package com.welbetia.sdk.a;

public final class a {
    private a() {}

    public static StringBuilder a(String start) {
        return new StringBuilder(start);
    }
}
