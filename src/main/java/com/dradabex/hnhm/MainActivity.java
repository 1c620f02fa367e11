/*
 * Hosts the Flutter UI and adds eleven native plugins to its engine. On API 31 and later it makes
 * the system splash screen vanish without its exit animation. The splash hook is set before
 * super.onCreate, right after it, and again 400 ms later on the main looper. Each plugin is added
 * in its own try/catch on Throwable. Deep links are not passed to Flutter.
 */
package com.dradabex.hnhm;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Android native entry. Registers the app's native Flutter plugins.
 * On API 31+, the system splash screen is removed as soon as its exit starts.
 */
public class MainActivity extends FlutterFragmentActivity {
    /**
     * Tag for the warning and error logs written when the splash hook or a plugin registration
     * fails.
     */
    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each call replaces the single exit listener with the same lambda. So any listener that
        // super.onCreate sets in between is overwritten by the later calls.
        hookSystemSplashDismiss();
        super.onCreate(savedInstanceState);
        hookSystemSplashDismiss();
        // Runs on the UI thread 400 ms after onCreate, as a last reassertion of the same listener.
        new Handler(Looper.getMainLooper()).postDelayed(this::hookSystemSplashDismiss, 400);
    }

    /**
     * Registers an exit listener that removes the system splash view immediately
     * instead of running its exit animation. Every call sets the same exit listener again, so
     * calling it several times only repeats that setting.
     */
    private void hookSystemSplashDismiss() {
        // getSplashScreen and its exit listener exist only from API 31 (S). On older versions the
        // method does nothing and the themed splash behaves as the platform defines.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return;
        try {
            // Calling remove inside the listener detaches the splash view at once, so the exit
            // animation never plays.
            getSplashScreen().setOnExitAnimationListener(splashScreenView -> splashScreenView.remove());
        } catch (Throwable t) {
            // Catching Throwable means any error here only logs a warning and never aborts
            // onCreate.
            Log.w(TAG, "dismiss system splash failed", t);
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // The superclass configuration runs first; the app's own plugins are added on top of it.
        super.configureFlutterEngine(flutterEngine);
        // Each add sits in its own try/catch on Throwable. A plugin whose constructor or
        // registration fails is logged and skipped, and the following plugins are still added in
        // this order.
        try {
            flutterEngine.getPlugins().add(new com.dradabex.hnhm.amap.AmapNativePlugin());
        } catch (Throwable t) {
            Log.e(TAG, "AmapNativePlugin register failed", t);
        }
        try {
            flutterEngine.getPlugins().add(new com.dradabex.hnhm.ads.TosinAdNativePlugin());
        } catch (Throwable t) {
            Log.e(TAG, "TosinAdNativePlugin register failed", t);
        }
        try {
            flutterEngine.getPlugins().add(new com.dradabex.hnhm.wechat.WechatOpenPlugin());
        } catch (Throwable t) {
            Log.e(TAG, "WechatOpenPlugin register failed", t);
        }
        try {
            flutterEngine.getPlugins().add(new com.dradabex.hnhm.push.JPushEarningTtsPlugin());
        } catch (Throwable t) {
            Log.e(TAG, "JPushEarningTtsPlugin register failed", t);
        }
        try {
            flutterEngine.getPlugins().add(new com.dradabex.hnhm.push.AppLauncherBadgePlugin());
        } catch (Throwable t) {
            Log.e(TAG, "AppLauncherBadgePlugin register failed", t);
        }
        try {
            flutterEngine.getPlugins().add(new com.dradabex.hnhm.analytics.UmengNativePlugin());
        } catch (Throwable t) {
            Log.e(TAG, "UmengNativePlugin register failed", t);
        }
        try {
            flutterEngine.getPlugins().add(new com.dradabex.hnhm.http.HttpProxyPlugin());
        } catch (Throwable t) {
            Log.e(TAG, "HttpProxyPlugin register failed", t);
        }
        try {
            flutterEngine.getPlugins().add(new com.dradabex.hnhm.upgrade.AppUpgradeNativePlugin());
        } catch (Throwable t) {
            Log.e(TAG, "AppUpgradeNativePlugin register failed", t);
        }
        try {
            flutterEngine.getPlugins().add(new com.dradabex.hnhm.util.ExternalAppLauncherPlugin());
        } catch (Throwable t) {
            Log.e(TAG, "ExternalAppLauncherPlugin register failed", t);
        }
        try {
            flutterEngine.getPlugins().add(new com.dradabex.hnhm.college.CollegeVideoNativePlugin());
        } catch (Throwable t) {
            Log.e(TAG, "CollegeVideoNativePlugin register failed", t);
        }
        try {
            flutterEngine.getPlugins().add(new com.dradabex.hnhm.college.CollegeExoPlayerPlugin());
        } catch (Throwable t) {
            Log.e(TAG, "CollegeExoPlayerPlugin register failed", t);
        }
    }

    /**
     * Incoming deep links are not forwarded to Flutter by this activity.
     */
    @Override
    public boolean shouldHandleDeeplinking() {
        return false;
    }
}
