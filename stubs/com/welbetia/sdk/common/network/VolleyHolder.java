// Stand-in for the HX ad SDK's internals (an ad service, not rebuilt here): the request queue.
package com.welbetia.sdk.common.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VolleyHolder {
    private static final List<Object> pending = new CopyOnWriteArrayList<>();

    private VolleyHolder() {}

    public static void cancelAll() {
        pending.clear();
    }
}
