// Stand-in for the HX ad SDK's internals (an ad service, not rebuilt here): appends an exception's message and logs it as an error.
package com.welbetia.sdk.a;

import com.welbetia.sdk.y.m;

public final class b {
    private b() {}

    public static void a(Exception e, StringBuilder message, String tag) {
        m.b(tag, message.append(e.getMessage()).toString());
    }
}
