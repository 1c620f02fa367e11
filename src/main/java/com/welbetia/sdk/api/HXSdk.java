/*
 * Keeps one process-wide SDK instance that holds the context, config, exception mode and a list of
 * init listeners. init validates its arguments and stores the config and an application context.
 * It then sets up the compat environment and two internal components, and finally applies the
 * exception-handler mode. Validation failures and exceptions are reported to every listener
 * through onFail. destroy runs fixed teardown steps, each guarded on its own, then clears
 * references and both flags so init can run again. init and setExceptionMode are synchronized on
 * the instance, while the getters read volatile fields without locking.
 */
package com.welbetia.sdk.api;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.welbetia.sdk.a.a;
import com.welbetia.sdk.api.listener.HXOnInitListener;
import com.welbetia.sdk.common.compat.HostCompat;
import com.welbetia.sdk.common.network.VolleyHolder;
import com.welbetia.sdk.core.ad.AdErrorInfo;
import com.welbetia.sdk.e0.h;
import com.welbetia.sdk.k0.b;
import com.welbetia.sdk.n0.d;
import com.welbetia.sdk.y.m;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HXSdk {
    private final String TAG = "HXSdk";
    private volatile Context context;
    private volatile boolean isInit = false;
    private volatile boolean isInitializing = false;
    private volatile HXConfig config = null;
    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built instance
     * to another thread.
     */
    private static volatile HXSdk sdk = null;
    /**
     * After mapConfigExceptionMode it holds only -1, 0 or 1. The constructor starts it at 1.
     */
    private volatile int exceptionMode;
    /**
     * Copy-on-write, so the loops in init and error iterate over a snapshot. A listener added
     * meanwhile cannot cause a concurrent-modification failure.
     */
    private final List<HXOnInitListener> onInitListeners = new CopyOnWriteArrayList<>();
    private Handler handler;

    private HXSdk() {
        this.handler = new Handler(Looper.getMainLooper());
        this.exceptionMode = 1;
    }

    // getInstance这里使用双重检查单例模式
    public static HXSdk getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, lets only one of two racing threads create it.
        if (sdk == null) {
            synchronized (HXSdk.class) {
                if (sdk == null) {
                    sdk = new HXSdk();
                }
            }
        }
        return sdk;
    }

    public static String getSDKName() {
        return "welbetia";
    }

    public static String getSDKVersion() {
        return "1.6.19";
    }

    /**
     * 是否是测试服务器
     */
    public static boolean isTestServer() {
        return false;
    }

    /**
     * Null before a successful init and after destroy.
     */
    public HXConfig getConfig() {
        return config;
    }

    public boolean isInitializing() {
        return isInitializing;
    }

    public void setInitializing(boolean initializing) {
        isInitializing = initializing;
    }

    public boolean isLimitPersonalAds() {
        HXConfig config = getConfig();
        // False when no config is stored.
        return config != null && config.limitPersonalAds;
    }

    public boolean isInit() {
        return isInit;
    }

    public void setInit(boolean init) {
        isInit = init;
    }

    public HXSdk setOnInitListener(HXOnInitListener listener) {
        // Null is ignored. The same listener added twice is stored and called twice.
        if(listener != null) {
            onInitListeners.add(listener);
        }
        return this;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        // Returns an empty string, not null, when there is no config.
        return null != config ? config.appId : "";
    }

    public boolean isCanShake() {
        return true;
    }

    public Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public int getExceptionMode() {
        return exceptionMode;
    }

    // ==================== Public API ====================

    /**
     * Destroy the SDK and release all resources.
     * After calling this, the SDK must be re-initialized before use.
     */
    public void destroy() {
        // Teardown is skipped only when neither flag is set. A destroy during an unfinished init
        // therefore still runs every step.
        if (!isInit && !isInitializing) {
            m.d(TAG, "SDK not initialized, nothing to destroy");
            return;
        }

        try {
            m.c(TAG, "Destroying SDK...");

            // 1. Destroy phone status manager
            destroyPhoneStatusManager();

            // 2. Cancel all Volley requests
            destroyVolley();

            // 3. Shut down DownloadManager
            destroyDownloadManager();

            // 4. Remove app install listeners
            removeAppInstallListener();

            // 5. Restore uncaught exception handler
            restoreUncaughtExceptionHandler();

            // 6. Reset device info cache
            resetDeviceInfoCache();

            // 7. Reset shared started flag
            d.c_3.set(false);

            // 8. Clear references
            context = null;
            config = null;
            // Listeners are dropped, so callers must register again before the next init to hear
            // its failures.
            onInitListeners.clear();

            // 9. Reset state
            isInit = false;
            // Both flags are cleared last, so a later init passes its early-return guards.
            isInitializing = false;

            m.c(TAG, "SDK destroyed successfully");
        } catch (Exception e) {
            // Each helper catches its own exceptions. This catch covers the steps that are not
            // wrapped, so one failure stops only the remaining unwrapped lines.
            com.welbetia.sdk.a.b.a(e, a.a("Error destroying SDK: "), TAG);
        }
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public List<HXOnInitListener> getOnInitListeners() {
        return onInitListeners;
    }

    // ==================== Internal Destroy Helpers ====================

    private void destroyPhoneStatusManager() {
        try {
            // Needs the stored context, which is why this runs before step 8 sets context to null.
            if (context != null) {
                com.welbetia.sdk.j0.b phoneStatus = com.welbetia.sdk.j0.b.a(context);
                if (phoneStatus != null && phoneStatus.e) {
                    phoneStatus.a();
                    m.a(TAG, "PhoneStatusManager destroyed");
                }
            }
        } catch (Exception e) {
            com.welbetia.sdk.a.b.a(e, a.a("Failed to destroy PhoneStatusManager: "), TAG);
        }
    }

    private void destroyVolley() {
        try {
            VolleyHolder.cancelAll();
            m.a(TAG, "Volley RequestQueue cancelled");
        } catch (Exception e) {
            com.welbetia.sdk.a.b.a(e, a.a("Failed to cancel Volley requests: "), TAG);
        }
    }

    private void destroyDownloadManager() {
        try {
            com.welbetia.sdk.k0.b dl = com.welbetia.sdk.k0.b.a();
            if (dl != null) {
                dl.b();
                dl.c();
                m.a(TAG, "DownloadManager shutdown safely");
            }
        } catch (Exception e) {
            com.welbetia.sdk.a.b.a(e, a.a("Failed to shutdown DownloadManager: "), TAG);
        }
    }

    private void restoreUncaughtExceptionHandler() {
        try {
            com.welbetia.sdk.m0.a.a();
            m.a(TAG, "UncaughtExceptionHandler restored");
        } catch (Exception e) {
            com.welbetia.sdk.a.b.a(e, a.a("Failed to restore UncaughtExceptionHandler: "), TAG);
        }
    }

    private void resetDeviceInfoCache() {
        try {
            h.a().c();
            m.a(TAG, "DeviceInfoCache reset");
        } catch (Exception e) {
            com.welbetia.sdk.a.b.a(e, a.a("Failed to reset DeviceInfoCache: "), TAG);
        }
    }

    private void removeAppInstallListener() {
    }

    /**
     * Synchronized, so concurrent calls run one at a time. A call made after init has started
     * returns this without doing anything.
     */
    public synchronized HXSdk init(final Context context, HXConfig config) {
        if (isInit) {
            m.c(TAG, "已经初始化 appId:" + ((config != null) ? config.appId : ""));
            return this;
        }

        if (isInitializing) {
            m.c(TAG, "正在初始化 appId:" + ((config != null) ? config.appId : ""));
            return this;
        }

        // Set before validation. Every validation exit resets it so init can be retried.
        isInitializing = true;
        try {
            // Each failed check goes through error(), which calls every listener's onFail with the
            // ERROR_INIT_FAIL code before logging.
            if (context == null) {
                error("context不能为空");
                isInitializing = false;
                return this;
            }
            if (config == null) {
                error("config不能为空");
                isInitializing = false;
                return this;
            }

            if (TextUtils.isEmpty(config.appId)) {
                error("appId不能为空");
                isInitializing = false;
                return this;
            }

            this.config = config;
            // Controller getters are host code. logCustomController catches Throwable, so they
            // cannot abort init.
            logCustomController(config.customController);

            // Any value other than -1 or 1 becomes 0; for example, 2 maps to 0 and -1 stays -1.
            exceptionMode = mapConfigExceptionMode(config.exceptionMode);

            this.context = context;
            // An Application is kept as given. Any other context is swapped for its application
            // context, so the singleton never holds an Activity.
            if (!(context instanceof Application)) {
                this.context = context.getApplicationContext();
            }

            // 1. 兼容环境初始化
            CompatEnv.init(config.compatMode);
            // CompatEnv must be initialized first because its isV4 result is passed straight to
            // HostCompat.
            HostCompat.setV4Mode(CompatEnv.isV4());

            // 2. 双重检查创建 d 单例并初始化
            if (d.b_3 == null) {
                synchronized (d.class) {
                    if (d.b_3 == null) {
                        d.b_3 = new d();
                    }
                }
            }
            d.b_3.a(context);

            b.a().a(context);

            // 3. 应用异常处理模式
            Context appContext = this.context;
            int handlerMode = com.welbetia.sdk.m0.a.a(exceptionMode);
            // -1 takes the same no-argument call that restoreUncaughtExceptionHandler uses. Any
            // other result configures the handler with both calls below.
            if (handlerMode == -1) {
                com.welbetia.sdk.m0.a.a();
            } else {
                // Both calls run under one lock on a_4, so other code locking a_4 never runs
                // between them.
                synchronized (com.welbetia.sdk.m0.a.a_4) {
                    com.welbetia.sdk.m0.a.a(appContext, handlerMode);
                    com.welbetia.sdk.m0.a.b(appContext, handlerMode);
                }
            }

        } catch (Exception e) {
            // Only Exception is caught here. Flags are reset and each listener's onFail is
            // guarded, so one throwing listener does not stop the rest.
            m.a(TAG, "初始化失败: " + e.getMessage(), e);
            isInitializing = false;
            isInit = false;
            for (HXOnInitListener listener : onInitListeners) {
                try {
                    listener.onFail(AdErrorInfo.ERROR_INIT_FAIL.getCode(), "初始化失败: " + e.getMessage());
                } catch (Exception ex) {
                    m.d(TAG, "onFail callback error: " + ex.getMessage());
                }
            }
        }

        return this;
    }

    private void logCustomController(HXCustomController c) {
        if (c == null) {
            m.c(TAG, "HXCustomController:null");
            return;
        }
        try {
            List<PackageInfo> packageInfoList = c.getInstallPackageInfoList();
            m.c(TAG, "HXCustomController"
                    + " isCanUseOaid:" + c.isCanUseOaid()
                    + ", getDevOaid:" + c.getDevOaid()
                    + ", isCanUseAppList:" + c.isCanUseAppList()
                    + ", getInstallPackageInfoList:" + packageInfoListToString(packageInfoList));
        } catch (Throwable t) {
            m.d(TAG, "HXCustomController log failed:" + t.getMessage());
        }
    }

    private String packageInfoListToString(List<PackageInfo> list) {
        if (list == null) {
            return "null";
        }
        // Example: a list holding a package named a and then a null entry gives "size=2,
        // packages=[a,null]".
        StringBuilder sb = new StringBuilder("size=").append(list.size()).append(", packages=[");
        for (int i = 0; i < list.size(); i++) {
            PackageInfo pi = list.get(i);
            if (i > 0) {
                sb.append(',');
            }
            sb.append(pi == null ? "null" : pi.packageName);
        }
        sb.append(']');
        return sb.toString();
    }

    private static int mapConfigExceptionMode(int configMode) {
        switch (configMode) {
            case -1:
                return -1;
            case 1:
                return 1;
            default:
                return 0;
        }
    }

    public synchronized HXSdk setExceptionMode(int mode) {
        // The stored mode changes even before init. The handler is reapplied only while a context
        // is held, that is, after init and before destroy.
        this.exceptionMode = mapConfigExceptionMode(mode);
        if (this.context != null) {
            Context appContext = this.context;
            int handlerMode = com.welbetia.sdk.m0.a.a(this.exceptionMode);
            if (handlerMode == -1) {
                com.welbetia.sdk.m0.a.a();
            } else {
                synchronized (com.welbetia.sdk.m0.a.a_4) {
                    com.welbetia.sdk.m0.a.a(appContext, handlerMode);
                    com.welbetia.sdk.m0.a.b(appContext, handlerMode);
                }
            }
        }
        return this;
    }

    private void error(String message) {
        error(AdErrorInfo.ERROR_INIT_FAIL.getCode(), message);
    }

    private void error(int code, String message) {
        // Listeners are notified before the error is logged, each call guarded so a throwing
        // listener does not block the others.
        for (HXOnInitListener listener : onInitListeners) {
            try {
                listener.onFail(code, message);
            } catch (Exception e) {
                com.welbetia.sdk.a.b.a(e, a.a("onFail callback error: "), TAG);
            }
        }
        m.b(TAG, "SDK init error: code=" + code + ", msg=" + message);
    }
}
