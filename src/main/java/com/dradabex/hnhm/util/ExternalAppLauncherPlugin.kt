/*
 * Exposes a Flutter method channel for launching another app by package name, checking whether a
 * package is installed, and opening the dialer with a number. Each handler turns a missing
 * argument into "", and replies with a plain Boolean: failures become false rather than channel
 * errors. appContext, set when the engine attaches, serves the package queries and app launches.
 * The nullable activity, kept by the ActivityAware callbacks, is used only to start the dialer.
 */
package com.dradabex.hnhm.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 打开外部 App 或拨号。
 */
class ExternalAppLauncherPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    private lateinit var channel: MethodChannel
    private lateinit var appContext: Context
    /**
     * Null between detach and reattach, when dialPhone falls back to appContext.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "openAppByPackage" -> {
                // An empty package name makes each helper return false without querying
                // PackageManager.
                val pkg = call.argument<String>("packageName") ?: ""
                result.success(openByPackage(pkg))
            }
            "isAppInstalled" -> {
                val pkg = call.argument<String>("packageName") ?: ""
                result.success(isInstalled(pkg))
            }
            "dialPhone" -> {
                val phone = call.argument<String>("phone") ?: ""
                result.success(dialPhone(phone))
            }
            else -> result.notImplemented()
        }
    }

    private fun dialPhone(phone: String): Boolean {
        val raw = phone.trim()
        if (raw.isEmpty()) return false
        return try {
            // ACTION_DIAL only fills in the dialer and places no call; the trimmed text follows
            // "tel:" unchanged.
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$raw"))
            val act = activity
            if (act != null) {
                act.startActivity(intent)
            } else {
                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                appContext.startActivity(intent)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun openByPackage(packageName: String): Boolean {
        if (packageName.isEmpty()) return false
        return try {
            // This is null when the package is not installed or has no launcher activity; either
            // way the answer is false.
            val launchIntent = appContext.packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                appContext.startActivity(launchIntent)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    private fun isInstalled(packageName: String): Boolean {
        if (packageName.isEmpty()) return false
        return try {
            // The returned info is discarded; only whether NameNotFoundException is thrown
            // matters. On Android 11 and later the answer also depends on the app's package
            // visibility declarations.
            appContext.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    companion object {
        private const val CHANNEL = "com.dradabex.hnhm/external_app_launcher"
    }
}
