// Stand-in for the HX ad SDK's internals (an ad service, not rebuilt here): the device-info cache.
package com.welbetia.sdk.e0;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class h {
    private static final h instance = new h();
    private final Map<String, String> cache = new ConcurrentHashMap<>();

    public static h a() {
        return instance;
    }

    /** Resets the cache. */
    public void c() {
        cache.clear();
    }
}
