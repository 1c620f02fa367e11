/*
 * Keeps an app icon badge count in private SharedPreferences and pushes it to the launcher in
 * three ways: a change_badge call on each of two launcher ContentProvider URIs, a CHANGE_BADGE
 * broadcast, and JPush setBadgeNumber. Each way is tried on its own, and its exceptions are caught
 * and logged, so one failure does not stop the others. increment and clear both go through
 * applyCount, which stores the count before sending it. As a result, currentCount returns the last
 * requested value even when no launcher accepts it.
 */
package com.dradabex.hnhm.push

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import cn.jpush.android.api.JPushInterface

/**
 * 应用图标角标：
 * - 华为/荣耀系 Launcher：ContentProvider change_badge + CHANGE_BADGE 广播
 * - 极光：JPushInterface.setBadgeNumber
 */
object AppLauncherBadgeHelper {

    private const val TAG = "AppLauncherBadge"

    private const val PREFS = "hm_app_launcher_badge"
    private const val KEY_COUNT = "count"

    private val badgeUris = arrayOf(
        "content://com.huawei.android.launcher.settings/badge/",
        "content://com.hihonor.android.launcher.settings/badge/",
    )

    /**
     * Clamps on read too, so a stored negative value is reported as 0.
     */
    fun currentCount(context: Context): Int {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_COUNT, 0)
            .coerceAtLeast(0)
    }

    fun applyCount(context: Context, count: Int) {
        // Negative input is stored and sent as 0; for example, applyCount(ctx, -3) stores 0.
        val target = count.coerceAtLeast(0)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_COUNT, target)
            .apply()

        val launcherClass = resolveLauncherClass(context)
        // ok becomes true if any way did not throw; it is only logged and never returned to the
        // caller.
        var ok = false
        badgeUris.forEach { uri ->
            if (callChangeBadge(context, uri, launcherClass, target)) ok = true
        }
        if (sendChangeBadgeBroadcast(context, launcherClass, target)) ok = true

        try {
            JPushInterface.setBadgeNumber(context, target)
            ok = true
        } catch (t: Throwable) {
            Log.w(TAG, "JPushInterface.setBadgeNumber failed", t)
        }

        Log.i(TAG, "applyCount=$target launcher=$launcherClass ok=$ok")
    }

    /**
     * delta may be negative. For example, with 2 stored and delta -5, applyCount receives -3 and
     * stores 0.
     */
    fun increment(context: Context, delta: Int = 1) {
        if (delta == 0) return
        applyCount(context, currentCount(context) + delta)
    }

    fun clear(context: Context) {
        applyCount(context, 0)
    }

    private fun callChangeBadge(
        context: Context,
        uriString: String,
        launcherClass: String,
        count: Int,
    ): Boolean {
        return try {
            val extra = Bundle().apply {
                putString("package", context.packageName)
                putString("class", launcherClass)
                putInt("badgenumber", count)
            }
            // The call's return value is ignored, so true means only that no exception was thrown.
            context.contentResolver.call(Uri.parse(uriString), "change_badge", null, extra)
            true
        } catch (e: Throwable) {
            Log.d(TAG, "callChangeBadge fail uri=$uriString: ${e.message}")
            false
        }
    }

    private fun sendChangeBadgeBroadcast(context: Context, launcherClass: String, count: Int): Boolean {
        return try {
            context.sendBroadcast(
                Intent("com.huawei.android.launcher.action.CHANGE_BADGE").apply {
                    putExtra("package", context.packageName)
                    putExtra("class", launcherClass)
                    putExtra("badgenumber", count)
                },
            )
            // true once sendBroadcast returns, whether or not any receiver handled it.
            true
        } catch (e: Throwable) {
            Log.d(TAG, "broadcast CHANGE_BADGE fail: ${e.message}")
            false
        }
    }

    /**
     * Finds the app's own launcher activity, whose class name is sent in both the provider call
     * and the broadcast. It falls back to a fixed MainActivity name when nothing resolves or the
     * lookup throws.
     */
    private fun resolveLauncherClass(context: Context): String {
        return try {
            val pm = context.packageManager
            val intent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
                setPackage(context.packageName)
            }
            // No MATCH_DEFAULT_ONLY: a launcher activity usually has no default category.
            val resolved = pm.resolveActivity(intent, 0)
            // ComponentName.className here just returns the fallback string passed in.
            resolved?.activityInfo?.name?.takeIf { it.isNotBlank() }
                ?: ComponentName(context, "com.dradabex.hnhm.MainActivity").className
        } catch (_: Throwable) {
            "com.dradabex.hnhm.MainActivity"
        }
    }
}
