// Stand-in for the HX ad SDK's internals (an ad service, not rebuilt here): the download manager.
package com.welbetia.sdk.k0;

import android.content.Context;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class b {
    private static final b instance = new b();
    private final List<String> tasks = new CopyOnWriteArrayList<>();
    private volatile Context context;

    public static b a() {
        return instance;
    }

    public void a(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Cancels the pending downloads. */
    public void b() {
        tasks.clear();
    }

    /** Shuts down: drops the context. */
    public void c() {
        context = null;
    }
}
