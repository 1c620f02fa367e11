// Stand-in for the HX ad SDK's internals (an ad service, not rebuilt here): logging at four levels: a debug, b error, c info, d warning.
package com.welbetia.sdk.y;

import android.util.Log;

public final class m {
    private m() {}

    public static void a(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void a(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    public static void b(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void c(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.w(tag, msg);
    }
}
