// Stand-in for the HX ad SDK's internals (an ad service, not rebuilt here): the phone status manager, running from the time it is obtained.
package com.welbetia.sdk.j0;

import android.content.Context;

public final class b {
    private static b instance;
    /** Whether it runs. */
    public volatile boolean e;
    private Context context;

    public static synchronized b a(Context context) {
        if (instance == null) {
            instance = new b();
            instance.context = context.getApplicationContext();
            instance.e = true;
        }
        return instance;
    }

    /** Stops it. */
    public void a() {
        e = false;
        context = null;
        synchronized (b.class) {
            instance = null;
        }
    }
}
