// Stand-in for the HX ad SDK's internals (an ad service, not rebuilt here): the SDK's uncaught-exception handler, which logs a crash and hands it to the previous handler.
package com.welbetia.sdk.m0;

import android.content.Context;
import com.welbetia.sdk.y.m;

public final class a {
    public static final Object a_4 = new Object();
    private static Thread.UncaughtExceptionHandler previous;
    private static Thread.UncaughtExceptionHandler installed;
    private static volatile int mode;

    private a() {}

    /** Maps an exception mode to a handler mode; -1 means restore the previous handler. */
    public static int a(int exceptionMode) {
        return exceptionMode < 0 ? -1 : exceptionMode;
    }

    /** Restores the handler that was in place before the SDK's. */
    public static void a() {
        synchronized (a_4) {
            if (installed != null && Thread.getDefaultUncaughtExceptionHandler() == installed) {
                Thread.setDefaultUncaughtExceptionHandler(previous);
            }
            installed = null;
            previous = null;
        }
    }

    /** Installs the SDK's handler once. */
    public static void a(Context context, int handlerMode) {
        synchronized (a_4) {
            if (installed != null) {
                return;
            }
            previous = Thread.getDefaultUncaughtExceptionHandler();
            final Thread.UncaughtExceptionHandler next = previous;
            installed = (thread, throwable) -> {
                m.b("HXCrash", "uncaught in " + thread.getName() + " mode=" + mode + ": " + throwable);
                if (next != null) {
                    next.uncaughtException(thread, throwable);
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }

    /** Sets the mode the installed handler reports. */
    public static void b(Context context, int handlerMode) {
        mode = handlerMode;
    }
}
