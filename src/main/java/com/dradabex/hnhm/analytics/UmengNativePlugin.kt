/*
 * Exposes the Umeng SDK's formal initialization to Dart over a method channel, while the
 * companion's preInitApplication runs the pre-initialization step, which needs only an
 * Application. Attaching stores the application context and registers this object as the channel
 * handler. init reads that stored context, so a call that arrives after detach gets an error
 * instead of reaching the SDK. Both steps pass the same app key and channel name constants.
 */
package com.dradabex.hnhm.analytics

import android.app.Application
import android.content.Context
import android.util.Log
import com.umeng.commonsdk.UMConfigure
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 友盟统计：进程启动时预初始化（不采集），Dart 侧在用户同意隐私政策后调用 init 正式初始化。
 */
class UmengNativePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private var channel: MethodChannel? = null
    private var appContext: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The application context outlives any activity, so init can use it whenever Dart calls.
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        appContext = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "init" -> {
                val context = appContext
                // The context is null before attach and once onDetachedFromEngine has run.
                if (context == null) {
                    result.error("no_context", "Application context missing", null)
                    return
                }
                UMConfigure.init(context, APP_KEY, CHANNEL_NAME, UMConfigure.DEVICE_TYPE_PHONE, "")
                Log.i(TAG, "init appKey=$APP_KEY channel=$CHANNEL_NAME")
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        private const val TAG = "UmengNativePlugin"
        const val CHANNEL = "com.dradabex.hnhm/umeng_native"
        private const val APP_KEY = "YOUR_UMENG_APP_KEY"
        private const val CHANNEL_NAME = "default"

        /** 预初始化不采集任何数据，合规要求在隐私同意前即可调用。 */
        fun preInitApplication(application: Application) {
            UMConfigure.preInit(application, APP_KEY, CHANNEL_NAME)
        }
    }
}
