// Stand-in for the HX ad SDK's internals (an ad service, not rebuilt here): the SDK core, made once; starting it completes the init.
package com.welbetia.sdk.n0;

import android.content.Context;
import com.welbetia.sdk.api.HXSdk;
import java.util.concurrent.atomic.AtomicBoolean;

public final class d {
    public static volatile d b_3;
    /** Whether the core has started. */
    public static final AtomicBoolean c_3 = new AtomicBoolean(false);
    private Context context;

    public void a(Context context) {
        this.context = context.getApplicationContext();
        c_3.set(true);
        HXSdk sdk = HXSdk.getInstance();
        sdk.setInit(true);
        sdk.setInitializing(false);
    }
}
