/*
 * Connects the badge helper to Dart: "updateBadgeCount" applies the "count" argument,
 * "removeBadge" sets the count to zero, and any other method is not implemented. The context is
 * held from attach until detach. A call made without it gets a "no_context" error rather than a
 * silent success.
 */
package com.dradabex.hnhm.push

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Dart 侧通过 MethodChannel 设置或清除应用角标。 */
class AppLauncherBadgePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private var appContext: Context? = null
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        val methodChannel = MethodChannel(binding.binaryMessenger, CHANNEL)
        methodChannel.setMethodCallHandler(this)
        channel = methodChannel
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The channel is nullable, so detach works even if attach never set it.
        channel?.setMethodCallHandler(null)
        channel = null
        appContext = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val context = appContext
        if (context == null) {
            result.error("no_context", "Application context missing", null)
            return
        }
        when (call.method) {
            "updateBadgeCount" -> {
                // Reading the argument as Number accepts an int or a double from Dart; toInt
                // truncates, so 3.7 becomes 3. A missing count becomes 0, which clears the badge.
                val count = call.argument<Number>("count")?.toInt() ?: 0
                AppLauncherBadgeHelper.applyCount(context, count)
                result.success(null)
            }
            "removeBadge" -> {
                AppLauncherBadgeHelper.clear(context)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        const val CHANNEL = "com.dradabex.hnhm/app_launcher_badge"
    }
}
