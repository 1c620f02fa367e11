/*
 * Bridges a Flutter method channel to the WeChat open SDK, so Dart code can check whether WeChat
 * is installed and open a mini program. The plugin tracks the current activity through the
 * ActivityAware callbacks and refuses work while none is attached. Every call goes through
 * ensureWxApi, which keeps one IWXAPI per process in the companion object and registers the app id
 * on it. handleIntent lets other components forward WeChat's intents to that shared api, and it
 * does nothing until ensureWxApi has run once.
 */
package com.dradabex.hnhm.wechat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class WechatOpenPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  private lateinit var channel: MethodChannel
  private var activity: Activity? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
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

  /**
   * With no activity, "isInstalled" answers false, so Dart cannot tell a detached plugin from a
   * missing WeChat. Unknown method names get notImplemented.
   */
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "isInstalled" -> {
        val currentActivity = activity
        if (currentActivity == null) {
          result.success(false)
          return
        }
        val api = ensureWxApi(currentActivity)
        result.success(api.isWXAppInstalled)
      }
      "launchMiniProgram" -> launchMiniProgram(call, result)
      else -> result.notImplemented()
    }
  }

  /**
   * Always answers through result.success with a map of ok and reason. The reason is no_activity,
   * invalid_args, not_installed or send_failed, or empty when the send succeeds. The checks run in
   * that order, so the first one that fails sets the reason.
   */
  private fun launchMiniProgram(call: MethodCall, result: MethodChannel.Result) {
    val currentActivity = activity
    if (currentActivity == null) {
      result.success(mapOf("ok" to false, "reason" to "no_activity"))
      return
    }

    val args = call.arguments as? Map<*, *>
    val userName = (args?.get("userName") as? String)?.trim().orEmpty()
    val path = (args?.get("path") as? String)?.trim().orEmpty()
    // Reading the value as a Number accepts either an int or a long from Dart. A missing or
    // non-numeric value, such as the string "2", becomes 0 and so selects release below.
    val miniProgramType = (args?.get("miniProgramType") as? Number)?.toInt() ?: 0

    // Both strings were trimmed above, so a path of only spaces counts as empty and is rejected
    // here.
    if (userName.isEmpty() || path.isEmpty()) {
      result.success(mapOf("ok" to false, "reason" to "invalid_args"))
      return
    }

    val api = ensureWxApi(currentActivity)
    if (!api.isWXAppInstalled) {
      result.success(mapOf("ok" to false, "reason" to "not_installed"))
      return
    }

    val req = WXLaunchMiniProgram.Req()
    req.userName = userName
    req.path = path
    // 1 = test, 2 = preview, anything else = release
    req.miniprogramType = when (miniProgramType) {
      1 -> WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST
      2 -> WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW
      else -> WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
    }

    // ok is only sendReq's return value; nothing here waits for WeChat to actually open the mini
    // program.
    val ok = api.sendReq(req)
    Log.i(TAG, "launchMiniProgram userName=$userName path=$path sent=$ok")
    result.success(
      mapOf(
        "ok" to ok,
        "reason" to if (ok) "" else "send_failed"
      )
    )
  }

  companion object {
    private const val TAG = "WechatOpenPlugin"
    private const val CHANNEL = "com.dradabex.hnhm/wechat_open"
    private const val APP_ID = "YOUR_WECHAT_APP_ID"

    @Volatile private var wxApi: IWXAPI? = null
    @Volatile private var didRegister: Boolean = false

    /**
     * The cached api is built on the application context, not on the context passed in, so it does
     * not hold a reference to an activity for the life of the process.
     */
    fun ensureWxApi(context: Context): IWXAPI {
      val appContext = context.applicationContext
      val existing = wxApi
      if (existing != null) {
        registerAppIfNeeded(appContext, existing)
        return existing
      }
      val created = WXAPIFactory.createWXAPI(appContext, APP_ID, true)
      wxApi = created
      registerAppIfNeeded(appContext, created)
      return created
    }

    /**
     * didRegister takes registerApp's result, so a failed registration is tried again on the next
     * ensureWxApi call, while a success is never repeated.
     */
    private fun registerAppIfNeeded(context: Context, api: IWXAPI) {
      if (didRegister) return
      val registered = api.registerApp(APP_ID)
      didRegister = registered
      Log.i(TAG, "registerApp appId=$APP_ID ok=$registered package=${context.packageName}")
    }

    fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler) {
      val api = wxApi ?: return
      api.handleIntent(intent, handler)
    }
  }
}
