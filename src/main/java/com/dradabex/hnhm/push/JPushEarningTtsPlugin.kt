/*
 * Exposes the earning TTS helper to Flutter over a method channel named by CHANNEL. Attaching
 * stores the application context and registers this object as the call handler; detaching
 * unregisters it and clears the context. "speakText" reads bizType and text from a map argument,
 * while "handlePushPayload" forwards the raw argument to the helper's parser. Both reply success
 * with null whether or not anything is spoken, and any other method name gets notImplemented.
 */
package com.dradabex.hnhm.push

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class JPushEarningTtsPlugin : FlutterPlugin, MethodCallHandler {
    companion object {
        const val CHANNEL = "com.dradabex.hnhm/jpush_earning_tts"
        private const val TAG = "JPushEarningTts"
    }

    private var channel: MethodChannel? = null
    /**
     * Null before attach and after detach; calls arriving then are answered without speaking.
     */
    private var appContext: Context? = null

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler(this)
        }
        Log.i(TAG, "plugin registered")
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        appContext = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "speakText" -> {
                val context = appContext
                if (context == null) {
                    // Replying even without a context lets the Dart side's call complete instead
                    // of waiting.
                    result.success(null)
                    return
                }
                // A non-map argument leaves args null, so both strings become empty and speakText
                // skips.
                val args = call.arguments as? Map<*, *>
                // Missing keys become empty strings, and non-string values are stringified, so a
                // bizType of 1 becomes "1".
                val bizType = (args?.get("bizType") ?: "").toString()
                val text = (args?.get("text") ?: "").toString()
                JPushEarningTtsHelper.speakText(context, bizType, text)
                result.success(null)
            }
            "handlePushPayload" -> {
                val context = appContext
                if (context != null) {
                    // The argument is passed unchanged; the parser accepts a map, a JSONObject or
                    // JSON text.
                    JPushEarningTtsHelper.handlePushPayload(context, call.arguments)
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
