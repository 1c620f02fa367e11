/*
 * Connects a Flutter app to the Tosin ad SDK on Android. A MethodChannel drives SDK
 * initialization, a full-screen splash ad with its own skip countdown, and the load, preload and
 * show steps of rewarded videos. An EventChannel pushes ad events back to Dart, and factories for
 * the short video, banner and feed platform views are registered when the engine attaches. Init
 * requests queue in a shared waiter list, so concurrent callers all get the outcome of one init,
 * and the splash and reward paths go through ensureSdkReady before touching the SDK. The splash
 * and reward flows each hold one pending MethodChannel.Result plus a finished flag, so each Dart
 * call is answered once, whichever SDK callback, click or timer settles it first. SDK readiness,
 * the event sink and the handler live in the companion, so other classes reach them through
 * ensureAdSdkReady and emitVideoEvent.
 */
package com.dradabex.hnhm.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.teltalor.sdk.initsdk.init.CustomController
import com.teltalor.sdk.initsdk.init.InitListener
import com.teltalor.sdk.initsdk.init.TosinInitConfig
import com.teltalor.sdk.initsdk.init.TosinSDK
import com.teltalor.sdk.loadAd.model.AdError
import com.teltalor.sdk.loadAd.rewardvideo.RewardVideoAd
import com.teltalor.sdk.loadAd.rewardvideo.RewardVideoListener
import com.teltalor.sdk.loadAd.rewardvideo.config.RewardVideoConfig
import com.teltalor.sdk.loadAd.splash.SplashAd
import com.teltalor.sdk.loadAd.splash.SplashListener
import com.teltalor.sdk.loadAd.splash.config.SplashConfig

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.json.JSONObject

/**
 * 妥信广告 Native 插件（Android）
 *
 * MethodChannel 方法：
 * - initSdk / initCsjSdk / initKsSdk（可选参数 bool afterPrivacyConsent）→ bool
 * - setShortVideoActive：bool active — 短视频 Tab 显隐（PlatformView 未创建时先缓存）
 * - skipToNextShortVideo：短视频跳到下一条
 * - showRewardVideo: 可选 String userId、extraData / extraDataObject → ({verify, transId, message})
 * - isRewardVideoReady: → bool（是否存在可展示的预缓存激励视频）
 * - preloadRewardVideo: 预加载激励视频，可选 String userId、extraData / extraDataObject → bool（加载并缓存成功）
 * - showSplashAd: 可选 String userId、int countdownSeconds → bool（true=已展示关闭；false=未展示或失败）
 *
 * PlatformView：
 * - 短视频：ks_short_video（slot=2079023308770865154）
 * - Banner：tuoxin_banner（slot=2092792670501715970）
 * - 信息流：tuoxin_native_feed（slot=2092792579158163458）
 *
 * EventChannel：ks_video_events — 短视频与激励视频事件推送给 Dart
 */
class TosinAdNativePlugin :
    FlutterPlugin,
    MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler,
    ActivityAware {

    /**
     * Set and cleared by the ActivityAware callbacks. The view factories read it through a lambda,
     * so they see the activity current at view creation rather than at engine attach.
     */
    private var activity: Activity? = null
    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    /**
     * The ad that currently owns the reward state. Listener callbacks compare identity against it,
     * so a superseded or cleared ad's late callbacks are ignored.
     */
    private var rewardVideoAd: RewardVideoAd? = null
    /**
     * The reward lifecycle runs loading, then ready after onLoadSuccess, then showing once
     * presentRewardAd runs, until finishRewardShow or clearRewardAd. isPreloadedRewardReady needs
     * ready, not showing, and a non-null ad.
     */
    private var rewardReady: Boolean = false
    private var rewardLoading: Boolean = false
    private var rewardShowing: Boolean = false
    /**
     * Result of the single showRewardVideo call awaiting an outcome. While it is non-null, a
     * second show request is refused at once.
     */
    private var pendingRewardShowResult: MethodChannel.Result? = null
    /**
     * Result of the single splash request in progress. A second showSplashAd is answered false
     * while this is set.
     */
    private var pendingSplashResult: MethodChannel.Result? = null
    /**
     * Makes finishSplashAd run once even though the skip click, the countdown and onDismiss can
     * all reach it. It also stops the countdown runnable.
     */
    private var splashFinished: Boolean = false
    private var splashSkipView: TextView? = null
    private var splashCountdownRunnable: Runnable? = null
    /**
     * Seconds shown on the skip button and counted down. showSplashAd clamps it to at least 1.
     */
    private var splashCountdownSeconds: Int = 3
    private var splashAd: SplashAd? = null
    /**
     * Callbacks from preloadRewardVideo calls, each wrapping one Result. They are all answered
     * together with the success or failure of the current load.
     */
    private val rewardPreloadWaiters = mutableListOf<(Boolean) -> Unit>()
    /**
     * When true, onLoadSuccess presents the ad immediately instead of only caching it.
     */
    private var showRewardOnReady: Boolean = false
    /**
     * Written by onRewardVerify and read in onAdClose. A reward counts only when verified with a
     * non-empty transaction id.
     */
    private var rewardVerify: Boolean = false
    private var rewardTransId: String = ""
    /**
     * Set by finishRewardShow and reset only by showRewardVideo, so each show request gets exactly
     * one reply.
     */
    private var rewardResultFinished: Boolean = false
    /**
     * User id of the most recent load. A cached or in-flight ad is reused only when a new request
     * carries the same user id.
     */
    private var lastRewardUserId: String = ""
    private var lastRewardExtra: String = ""
    /**
     * Full-size container added over android.R.id.content that hosts the splash ad and skip
     * button. finishSplashAd removes it.
     */
    private var splashOverlay: FrameLayout? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Stored so the static ensureAdSdkReady can reach this instance and share its init queue.
        pluginInstance = this
        Log.i(
            TAG,
            "插件注册完成 platformView=$PLATFORM_VIEW_TYPE banner=$BANNER_PLATFORM_VIEW_TYPE " +
                "nativeFeed=$NATIVE_FEED_PLATFORM_VIEW_TYPE",
        )
        methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL)
        methodChannel?.setMethodCallHandler(this)
        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL)
        eventChannel?.setStreamHandler(this)
        // The factories get `{ activity }` instead of the current value, which may still be null
        // at engine attach.
        binding.platformViewRegistry.registerViewFactory(
            PLATFORM_VIEW_TYPE,
            TosinShortVideoPlatformViewFactory(binding.binaryMessenger) { activity },
        )
        registerTosinBannerNativePlatformViews(
            binding.platformViewRegistry,
            binding.binaryMessenger,
        ) { activity }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clears the static only if it still points here, so a newer instance registered by
        // another engine is not unregistered.
        if (pluginInstance === this) pluginInstance = null
        methodChannel?.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        methodChannel = null
        eventChannel = null
    }

    // --- ActivityAware：广告依赖 Activity ---

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // During a config change, ad requests find no activity and fail with "Activity 不可用" until
        // reattach.
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    // --- EventChannel：向 Dart 推送事件 ---

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        Log.i(TAG, "短视频 EventChannel 开始监听")
        // The sink is a companion static, so emitVideoEvent from any class reaches the current
        // listener. Events sent while nobody listens are dropped.
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        Log.i(TAG, "短视频 EventChannel 取消监听")
        eventSink = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.i(TAG, "MethodChannel 调用 method=${call.method}")
        // The three method names are aliases. afterPrivacyConsent=true skips the stored-consent
        // check in initSdk.
        when (call.method) {
            "initCsjSdk", "initKsSdk", "initSdk" ->
                initSdk(result, call.argument<Boolean>("afterPrivacyConsent") == true)
            "showRewardVideo" -> {
                val userId = call.argument<String>("userId") ?: ""
                val extraData = resolveRewardExtraData(call)
                showRewardVideo(userId, extraData, result)
            }
            "isRewardVideoReady" -> result.success(isPreloadedRewardReady())
            "preloadRewardVideo" -> {
                val userId = call.argument<String>("userId") ?: ""
                val extraData = resolveRewardExtraData(call)
                preloadRewardVideo(userId, extraData, result)
            }
            "showSplashAd" -> {
                val userId = call.argument<String>("userId") ?: ""
                // Defaults to 3 when absent; showSplashAd then clamps values below 1, so 0 becomes
                // 1.
                val countdownSeconds = call.argument<Int>("countdownSeconds") ?: 3
                showSplashAd(userId, countdownSeconds, result)
            }
            "skipToNextShortVideo" -> {
                // Answered true at once, whether or not a short video view exists when the posted
                // block runs.
                mainHandler.post {
                    val view = TosinShortVideoPlatformView.current
                    if (view == null) {
                        Log.i(TAG, "短视频 skipToNext 无 PlatformView")
                    } else {
                        view.skipToNext()
                    }
                }
                result.success(true)
            }
            "setShortVideoActive" -> {
                val active = call.argument<Boolean>("active") ?: false
                // Stored before posting, so a view created later still picks up the latest value
                // even if none exists now.
                pendingShortVideoTabActive = active
                mainHandler.post {
                    val view = TosinShortVideoPlatformView.current
                    if (view == null) {
                        Log.i(TAG, "短视频 setShortVideoActive($active) 已缓存，待 PlatformView 创建后应用")
                    } else {
                        view.setTabActive(active)
                    }
                }
                result.success(true)
            }
            else -> {
                Log.w(TAG, "MethodChannel 未实现 method=${call.method}")
                result.notImplemented()
            }
        }
    }

    /** 读取 Flutter 端保存的隐私政策同意状态 */
    private fun hasPrivacyConsent(app: Application): Boolean {
        // Reads the shared_preferences plugin's store, where a Dart key is saved with a "flutter."
        // prefix. The Dart key hm_privacy_consent_agreed is therefore read as
        // flutter.hm_privacy_consent_agreed here.
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        return prefs.getBoolean("flutter.hm_privacy_consent_agreed", false)
    }

    /** 初始化广告 SDK（TosinSDK.init，appId Long 类型） */
    private fun initSdk(result: MethodChannel.Result, afterPrivacyConsent: Boolean = false) {
        // Fast path once a previous init succeeded. sdkReady stays false after a failure, so later
        // calls retry.
        if (sdkReady) {
            Log.i(TAG, "SDK 已初始化，跳过 init")
            result.success(true)
            return
        }
        // Every caller is queued. Only the first one flips initInFlight and goes on, while later
        // callers return and are answered by the same finishInit.
        synchronized(initWaiters) {
            initWaiters.add { success -> result.success(success) }
            if (initInFlight) return
            initInFlight = true
        }

        val act = activity
        val app = act?.application
        // Failures also go through finishInit, so queued waiters get false and initInFlight is
        // reset for a retry.
        if (app == null) {
            Log.e(TAG, "SDK 初始化失败：Application 不可用")
            finishInit(false)
            return
        }

        // Without consent from the argument or from storage, init is refused with false and
        // nothing is sent to the SDK. A later call can still succeed.
        if (!afterPrivacyConsent && !hasPrivacyConsent(app)) {
            Log.w(TAG, "SDK 初始化跳过：尚未同意隐私政策")
            finishInit(false)
            return
        }

        Log.i(TAG, "开始初始化 SDK appId=$APP_ID")
        val customController = object : CustomController() {
            override fun canUsePhoneState(): Boolean = true
            override fun canUseAndroidId(): Boolean = true
            override fun canUseWifiState(): Boolean = true
            override fun canUseMacAddress(): Boolean = true
            override fun canReadLocation(): Boolean = true
            override fun canGetInstallPackages(): Boolean = true
            override fun canUseOaid(): Boolean = true
        }

        val initConfig = TosinInitConfig.Builder()
            .appId(APP_ID)
            .isDebug(false)
            .customController(customController)
            .build()

        // Fetches the SDK singleton via reflection on its static getInstance method, then starts
        // an async init whose listener settles the queue.
        val sdk = TosinSDK::class.java.getMethod("getInstance").invoke(null) as TosinSDK
        sdk.init(
            app,
            initConfig,
            object : InitListener {
                override fun onInitFail(fail: String) {
                    Log.e(TAG, "SDK 初始化失败 error=$fail")
                    finishInit(false)
                }

                override fun onInitSuccess() {
                    Log.i(TAG, "SDK 初始化成功 appId=$APP_ID")
                    finishInit(true)
                }
            },
        )
    }

    /**
     * Marks readiness, snapshots and clears the waiters under the lock, then replies on the main
     * thread so MethodChannel results are posted from there.
     */
    private fun finishInit(success: Boolean) {
        sdkReady = success
        initInFlight = false
        val waiters = synchronized(initWaiters) {
            val copy = initWaiters.toList()
            initWaiters.clear()
            copy
        }
        mainHandler.post {
            waiters.forEach { it(success) }
        }
    }

    /**
     * Adapts initSdk's Result into a Boolean callback: success(true) means ready, and every other
     * reply means false. The fast path calls onReady synchronously on the caller's thread;
     * otherwise it runs later from finishInit's main-thread post.
     */
    private fun ensureSdkReady(onReady: (Boolean) -> Unit) {
        if (sdkReady) {
            onReady(true)
            return
        }
        initSdk(
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    onReady(result == true)
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    onReady(false)
                }

                override fun notImplemented() {
                    onReady(false)
                }
            },
        )
    }

    /** 开屏广告：SDK 未就绪时先 ensureSdkReady 再 load */
    private fun showSplashAd(userId: String, countdownSeconds: Int, result: MethodChannel.Result) {
        val act = activity
        // Failures are reported as success(false) rather than as channel errors, so Dart only ever
        // receives a Boolean.
        if (act == null) {
            Log.e(TAG, "开屏广告 失败：Activity 不可用")
            result.success(false)
            return
        }
        if (pendingSplashResult != null) {
            Log.w(TAG, "开屏广告 失败：已有进行中的请求")
            result.success(false)
            return
        }
        // Claims the slot before any async work, so overlapping calls are refused even while init
        // is still pending.
        pendingSplashResult = result
        splashFinished = false
        splashCountdownSeconds = countdownSeconds.coerceAtLeast(1)

        Log.i(TAG, "开屏广告 开始加载 slotId=$SPLASH_SLOT_ID countdown=${splashCountdownSeconds}s")

        ensureSdkReady { ready ->
            if (!ready) {
                Log.e(TAG, "开屏广告 失败：SDK 未就绪")
                finishSplashAd(false)
                return@ensureSdkReady
            }

            // View creation and SDK load happen on the main thread; the activity may have finished
            // while init was running.
            mainHandler.post {
                if (act.isFinishing) {
                    finishSplashAd(false)
                    return@post
                }

                val configBuilder = SplashConfig.Builder()
                    .codeId(SPLASH_SLOT_ID)
                if (userId.isNotEmpty()) {
                    configBuilder.setUserId(userId)
                }

                val ad = SplashAd(act, configBuilder.build())
                // Kept so finishSplashAd can destroy it whichever path ends the splash.
                splashAd = ad
                ad.loadSplash(object : SplashListener {
                    override fun onShow() {
                        Log.i(TAG, "开屏广告 展示 onShow")
                    }

                    override fun onExposure() {
                        Log.i(TAG, "开屏广告 曝光")
                    }

                    override fun onDismiss() {
                        Log.i(TAG, "开屏广告 关闭 onDismiss")
                        finishSplashAd(true)
                    }

                    override fun onClicked() {
                        Log.i(TAG, "开屏广告 点击")
                    }

                    override fun onLoadSuccess() {
                        Log.i(TAG, "开屏广告 加载成功 isReady=${ad.isReady}")
                        // A load that succeeds after the activity started finishing, or that
                        // reports not ready, ends as not shown.
                        if (act.isFinishing || !ad.isReady) {
                            finishSplashAd(false)
                            return
                        }
                        val container = act.findViewById<ViewGroup>(android.R.id.content)
                            ?: run {
                                finishSplashAd(false)
                                return
                            }
                        // The overlay covers the Flutter view. Adding the skip button and starting
                        // the countdown before showAd means the countdown runs even if the ad
                        // never dismisses itself.
                        val overlay = FrameLayout(act).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                            )
                        }
                        container.addView(overlay)
                        splashOverlay = overlay
                        attachSplashSkipButton(act, overlay)
                        startSplashCountdown()
                        ad.showAd(overlay)
                    }

                    override fun onLoadFail(adError: AdError?) {
                        Log.e(TAG, "开屏广告 加载失败 error=${adError?.errorMsg}")
                        finishSplashAd(false)
                    }

                    override fun onShowFail(fail: String) {
                        Log.e(TAG, "开屏广告 展示失败 message=$fail")
                        finishSplashAd(false)
                    }
                })
            }
        }
    }

    /**
     * For example, 3 gives "3S 跳过".
     */
    private fun splashSkipLabel(seconds: Int): String = "${seconds}S 跳过"

    private fun attachSplashSkipButton(act: Activity, container: FrameLayout) {
        // Sizes are in dp scaled by density. At density 3.0 the button is 108 px tall with a 144
        // px top margin and a 36 px end margin.
        val density = act.resources.displayMetrics.density
        val bg = GradientDrawable().apply {
            setColor(Color.parseColor("#F20606"))
            cornerRadius = 18f * density
        }
        val skipBtn = TextView(act).apply {
            text = splashSkipLabel(splashCountdownSeconds)
            setTextColor(Color.WHITE)
            setTextSize(17f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            background = bg
            // Elevation gives the button a higher Z than siblings drawn without elevation, so it
            // stays visible above the ad view placed into the same overlay.
            elevation = 4f * density
            val padH = (14 * density).toInt()
            val padV = (8 * density).toInt()
            setPadding(padH, padV, padH, padV)
            // A manual skip still reports shown=true to Dart.
            setOnClickListener { finishSplashAd(true) }
        }
        val lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            (36 * density).toInt(),
        ).apply {
            gravity = Gravity.TOP or Gravity.END
            topMargin = (48 * density).toInt()
            marginEnd = (12 * density).toInt()
        }
        container.addView(skipBtn, lp)
        splashSkipView = skipBtn
    }

    private fun startSplashCountdown() {
        // Cancels any earlier tick chain so only one countdown runs.
        splashCountdownRunnable?.let { mainHandler.removeCallbacks(it) }
        // With 3 seconds, the label starts at "3S", the ticks at 1 s and 2 s show "2S" and "1S",
        // and the tick at 3 s reaches 0 and closes the splash as shown.
        var remaining = splashCountdownSeconds
        val runnable = object : Runnable {
            override fun run() {
                // Stops the chain once another path has already finished the splash.
                if (splashFinished) return
                remaining -= 1
                if (remaining <= 0) {
                    finishSplashAd(true)
                    return
                }
                splashSkipView?.text = splashSkipLabel(remaining)
                mainHandler.postDelayed(this, 1000L)
            }
        }
        splashCountdownRunnable = runnable
        mainHandler.postDelayed(runnable, 1000L)
    }

    /**
     * Idempotent. The flag is set first, then the timer, overlay and ad are torn down, and the
     * reply is sent last. Teardown exceptions are swallowed so the pending Result is always
     * answered.
     */
    private fun finishSplashAd(shown: Boolean) {
        if (splashFinished) return
        splashFinished = true
        splashCountdownRunnable?.let { mainHandler.removeCallbacks(it) }
        splashCountdownRunnable = null
        try {
            splashOverlay?.let { view ->
                (view.parent as? ViewGroup)?.removeView(view)
            }
        } catch (_: Exception) {
        }
        splashOverlay = null
        splashSkipView = null
        try {
            splashAd?.destory()
        } catch (_: Exception) {
        }
        splashAd = null
        val pending = pendingSplashResult
        pendingSplashResult = null
        Log.i(TAG, "开屏广告 结束 shown=$shown")
        // Null only when a previous finish already consumed the Result.
        pending?.success(shown)
    }

    /** 从 MethodChannel 解析 extraData（JSON 字符串或 extraDataObject Map） */
    private fun resolveRewardExtraData(call: MethodCall): String {
        // Precedence is the trimmed extraData string, then extraDataObject encoded as JSON, then
        // the fallback. For example, extraData "  " with extraDataObject {"a":1} yields {"a":1}.
        val extraFromString = call.argument<String>("extraData")?.trim().orEmpty()
        val extraObject = call.argument<Map<String, Any?>>("extraDataObject")
        Log.i(
            TAG,
            "拓鑫广告回传 MethodChannel 收到 extraData=$extraFromString extraDataObject=$extraObject",
        )
        if (extraFromString.isNotEmpty()) {
            Log.i(TAG, "拓鑫广告回传 使用 extraData JSON 字符串=$extraFromString")
            return extraFromString
        }
        if (extraObject != null && extraObject.isNotEmpty()) {
            // org.json turns the map into a JSON object string.
            val json = JSONObject(extraObject).toString()
            Log.i(TAG, "拓鑫广告回传 使用 extraDataObject 编码 JSON=$json")
            return json
        }
        Log.i(TAG, "拓鑫广告回传 使用兜底 JSON={\"os\":\"android\"}")
        return REWARD_EXTRA_DATA_FALLBACK
    }

    /**
     * Shape of every showRewardVideo reply, success or failure, so Dart always receives verify,
     * transId and message.
     */
    private fun rewardResultMap(
        verify: Boolean,
        transId: String,
        message: String,
    ): Map<String, Any> = mapOf(
        "verify" to verify,
        "transId" to transId,
        "message" to message,
    )

    private fun isPreloadedRewardReady(): Boolean =
        rewardReady && !rewardShowing && rewardVideoAd != null

    private fun emitRewardEvent(type: String, message: String = "") {
        emitVideoEvent(
            mapOf(
                "event" to type,
                "message" to message,
            ),
        )
    }

    /**
     * Snapshots under the lock and invokes outside it, so a waiter that queues a new preload
     * cannot deadlock or be dropped by the clear.
     */
    private fun flushRewardPreloadWaiters(success: Boolean) {
        val waiters = synchronized(rewardPreloadWaiters) {
            val copy = rewardPreloadWaiters.toList()
            rewardPreloadWaiters.clear()
            copy
        }
        waiters.forEach { it(success) }
    }

    /**
     * Answers the pending show at most once per show request. It does not release the ad; callers
     * follow with clearRewardAd when the ad is done.
     */
    private fun finishRewardShow(verify: Boolean, transId: String, message: String) {
        if (rewardResultFinished) return
        rewardResultFinished = true
        rewardShowing = false
        showRewardOnReady = false
        Log.i(
            TAG,
            "拓鑫广告回传 激励视频 SDK 回调 verify=$verify transId=$transId message=$message",
        )
        val pending = pendingRewardShowResult
        pendingRewardShowResult = null
        pending?.success(rewardResultMap(verify, transId, message))
    }

    /**
     * Dropping the reference makes any late callback from that ad fail the identity checks in
     * onLoadSuccess and onLoadFail.
     */
    private fun clearRewardAd() {
        rewardVideoAd = null
        rewardReady = false
        rewardLoading = false
        rewardShowing = false
        showRewardOnReady = false
    }

    /**
     * Clearing ready before showAd keeps the same ad from being reported ready or presented twice.
     */
    private fun presentRewardAd(act: Activity) {
        val ad = rewardVideoAd
        if (ad == null || act.isFinishing) {
            finishRewardShow(false, "", "激励视频不可用")
            clearRewardAd()
            return
        }
        rewardReady = false
        rewardShowing = true
        showRewardOnReady = false
        emitRewardEvent("rewardShown")
        Log.i(TAG, "激励视频 预加载已就绪，直接 showAd")
        ad.showAd(act)
    }

    private fun startRewardLoad(act: Activity, userId: String, extraData: String, showWhenReady: Boolean) {
        // ORed, so a preload that restarts the load while a show request waits keeps that
        // request's auto-present.
        showRewardOnReady = showWhenReady || showRewardOnReady
        lastRewardUserId = userId
        lastRewardExtra = extraData
        rewardLoading = true
        rewardReady = false
        // Replacing the ad supersedes any load in flight; its later callbacks no longer match
        // rewardVideoAd.
        rewardVideoAd = null

        val configBuilder = RewardVideoConfig.Builder()
            .codeId(REWARD_SLOT_ID)
            .setExtraData(extraData)
        if (userId.isNotEmpty()) {
            configBuilder.setUserId(userId)
        }
        val ad = RewardVideoAd(act, configBuilder.build())
        rewardVideoAd = ad
        Log.i(
            TAG,
            "激励视频 开始加载 slotId=$REWARD_SLOT_ID userId=$userId showWhenReady=$showRewardOnReady extra=$extraData",
        )

        ad.loadRewardVideo(
            object : RewardVideoListener {
                override fun onRewardVerify() {
                    // The SDK order number becomes transId. An empty one leaves the reward
                    // unverified even though this callback fired.
                    val orderNo = ad.getOrderNo() ?: ""
                    Log.i(TAG, "激励视频 达到奖励条件 orderNo=$orderNo")
                    if (orderNo.isNotEmpty()) {
                        rewardVerify = true
                        rewardTransId = orderNo
                    } else {
                        rewardVerify = false
                        rewardTransId = ""
                    }
                }

                override fun onVideoComplete() {
                    Log.i(TAG, "激励视频 播放完成")
                }

                override fun onAdClose() {
                    Log.i(TAG, "激励视频 关闭")
                    // Settling waits 300 ms, so an onRewardVerify that arrives within that window
                    // after close is still counted as verified.
                    mainHandler.postDelayed({
                        if (rewardVerify && rewardTransId.isNotEmpty()) {
                            finishRewardShow(true, rewardTransId, "")
                        } else if (!rewardResultFinished) {
                            finishRewardShow(false, "", "用户关闭激励视频")
                        }
                        clearRewardAd()
                    }, 300L)
                }

                override fun onExposure() {
                    Log.i(TAG, "激励视频 曝光")
                }

                // A show error ends the request with the SDK message and releases the ad.
                override fun onADShowError(message: String) {
                    Log.e(TAG, "激励视频 展示失败 message=$message")
                    finishRewardShow(false, "", message)
                    clearRewardAd()
                }

                override fun onADShow() {
                    Log.i(TAG, "激励视频 展示")
                    emitRewardEvent("rewardShown")
                }

                override fun onLoadSuccess() {
                    // A load replaced by a newer one, e.g. for another user, no longer owns the state.
                    if (rewardVideoAd !== ad) return
                    rewardLoading = false
                    rewardReady = true
                    Log.i(
                        TAG,
                        "激励视频 加载成功 isReady=${ad.isReady} showWhenReady=$showRewardOnReady",
                    )
                    emitRewardEvent("rewardLoadSuccess")
                    flushRewardPreloadWaiters(true)
                    // The queued preload waiters have already been answered true above.
                    // Presentation happens only for a waiting show request.
                    if (showRewardOnReady) {
                        if (act.isFinishing) {
                            finishRewardShow(false, "", "Activity 已销毁，无法展示激励视频")
                            clearRewardAd()
                        } else {
                            presentRewardAd(act)
                        }
                    }
                }

                override fun onLoadFail(adError: AdError?) {
                    if (rewardVideoAd !== ad) return
                    val errMsg = adError?.errorMsg ?: "激励视频加载失败"
                    Log.e(TAG, "激励视频 加载失败 error=$errMsg")
                    rewardLoading = false
                    rewardReady = false
                    emitRewardEvent("rewardLoadFail", errMsg)
                    flushRewardPreloadWaiters(false)
                    // Only a waiting show needs a reply here; preload waiters were answered false
                    // just above.
                    if (pendingRewardShowResult != null) {
                        finishRewardShow(false, "", errMsg)
                    }
                    clearRewardAd()
                }

                override fun onADClick() {
                    Log.i(TAG, "激励视频 点击")
                }
            },
        )
    }

    /** 预加载激励视频到缓存（SDK 未就绪时先 ensureSdkReady） */
    private fun preloadRewardVideo(userId: String, extraData: String, result: MethodChannel.Result) {
        // Blank extra data, including whitespace only, falls back to the default JSON.
        val normalizedExtra = extraData.ifBlank { REWARD_EXTRA_DATA_FALLBACK }
        ensureSdkReady { ready ->
            if (!ready) {
                Log.e(TAG, "激励视频预加载 失败：SDK 未就绪")
                result.success(false)
                return@ensureSdkReady
            }
            mainHandler.post {
                // A cached ad is reused only for the same user; another user id falls through and
                // replaces it with a new load.
                if (isPreloadedRewardReady() && userId == lastRewardUserId) {
                    Log.i(TAG, "激励视频预加载 已就绪，跳过")
                    result.success(true)
                    return@post
                }
                // Refuses to start a new load while an ad is playing, since that would replace
                // rewardVideoAd mid-show.
                if (rewardShowing) {
                    Log.i(TAG, "激励视频预加载 跳过：正在播放")
                    result.success(false)
                    return@post
                }
                val act = activity
                if (act == null || act.isFinishing) {
                    Log.e(TAG, "激励视频预加载 失败：Activity 不可用")
                    result.success(false)
                    return@post
                }
                // The waiter is registered before the in-flight check, so a load already running
                // for this userId settles it. Every queued waiter is settled by the current load,
                // including waiters from an earlier load that it replaced.
                synchronized(rewardPreloadWaiters) {
                    rewardPreloadWaiters.add { success -> result.success(success) }
                }
                // Joins the running load for the same user instead of restarting it; its outcome
                // answers the waiter added above.
                if (rewardLoading && userId == lastRewardUserId) {
                    Log.i(TAG, "激励视频预加载 已在进行中")
                    return@post
                }
                startRewardLoad(act, userId, normalizedExtra, showWhenReady = false)
            }
        }
    }

    /** 加载并展示激励视频；预加载命中时直接展示，否则加载完成后自动展示 */
    private fun showRewardVideo(userId: String, extraData: String, result: MethodChannel.Result) {
        // Early failures reply with the normal result map instead of a channel error.
        if (activity == null) {
            Log.e(TAG, "激励视频 失败：Activity 不可用")
            result.success(rewardResultMap(false, "", "Activity 不可用"))
            return
        }
        if (pendingRewardShowResult != null || rewardShowing) {
            Log.e(TAG, "激励视频 失败：正在播放中")
            result.success(rewardResultMap(false, "", "激励视频正在播放"))
            return
        }

        val extra = extraData.ifBlank { REWARD_EXTRA_DATA_FALLBACK }
        Log.i(
            TAG,
            "拓鑫广告回传 激励视频 show slotId=$REWARD_SLOT_ID userId=$userId extraData=$extra " +
                "ready=${isPreloadedRewardReady()}",
        )

        // Per-show state is reset before any async step, and showRewardOnReady is set so that a
        // preload already loading for this user presents when it finishes.
        pendingRewardShowResult = result
        rewardResultFinished = false
        rewardVerify = false
        rewardTransId = ""
        showRewardOnReady = true

        ensureSdkReady { ready ->
            if (!ready) {
                Log.e(TAG, "激励视频 失败：SDK 未就绪")
                finishRewardShow(false, "", "Tosin SDK 未初始化")
                return@ensureSdkReady
            }
            mainHandler.post {
                val act = activity
                if (act == null || act.isFinishing) {
                    finishRewardShow(false, "", "Activity 不可用")
                    return@post
                }
                // A preloaded ad for the same user is shown at once, without reloading.
                if (isPreloadedRewardReady() && userId == lastRewardUserId) {
                    presentRewardAd(act)
                    return@post
                }
                // A load for this user is already running. Because showRewardOnReady is now true,
                // its onLoadSuccess presents it.
                if (rewardLoading && userId == lastRewardUserId) {
                    Log.i(TAG, "激励视频 预加载中，加载完成后展示")
                    return@post
                }
                // A different user or no usable ad means a fresh load, which supersedes any
                // earlier one.
                startRewardLoad(act, userId, extra, showWhenReady = true)
            }
        }
    }

    companion object {
        const val TAG = "妥信广告"

        /**
         * The channel name must match the Dart side's MethodChannel.
         */
        const val METHOD_CHANNEL = "com.dradabex.hnhm/csj_ad"
        /** 短视频 PlatformView factory id */
        const val PLATFORM_VIEW_TYPE = "com.dradabex.hnhm/ks_short_video"
        const val EVENT_CHANNEL = "com.dradabex.hnhm/ks_video_events"

        /** 广告 SDK AppId */
        const val APP_ID = 2079022941983174658L
        /** 开屏广告 Splash CodeId */
        const val SPLASH_SLOT_ID = "2079023136313667585"
        /** 激励视频 CodeId */
        const val REWARD_SLOT_ID = "2079023234737205249"
        /** extraData 缺省时的兜底 JSON */
        private const val REWARD_EXTRA_DATA_FALLBACK = "{\"os\":\"android\"}"
        /** 短视频 CodeId */
        const val SHORT_VIDEO_SLOT_ID = "2079023308770865154"
        /** Banner PlatformView factory id */
        const val BANNER_PLATFORM_VIEW_TYPE = "com.dradabex.hnhm/tuoxin_banner"
        /** Banner CodeId */
        const val ANDROID_BANNER_SLOT_ID = "2092792670501715970"
        /** 信息流 PlatformView factory id */
        const val NATIVE_FEED_PLATFORM_VIEW_TYPE = "com.dradabex.hnhm/tuoxin_native_feed"
        /** 信息流原生尺寸回调 Channel */
        const val NATIVE_FEED_SIZE_CHANNEL = "com.dradabex.hnhm/tuoxin_native_feed_size"
        /** 信息流 CodeId */
        const val ANDROID_NATIVE_FEED_SLOT_ID = "2092792579158163458"
        /** 短视频默认时长 */
        const val SHORT_VIDEO_DEFAULT_DURATION = 30

        /**
         * 进入广告 SDK 前确保已初始化（短视频 PlatformView / 各广告调用）。
         * 插件未注册时直接回调 false。
         */
        fun ensureAdSdkReady(onReady: (Boolean) -> Unit) {
            val plugin = pluginInstance
            if (plugin == null) {
                onReady(false)
                return
            }
            // Delegates so that static callers share the instance's init queue and the
            // process-wide sdkReady flag.
            plugin.ensureSdkReady(onReady)
        }

        /** 最近一次 setShortVideoActive 的值，供 PlatformView 创建后应用 */
        @JvmStatic
        @Volatile
        var pendingShortVideoTabActive: Boolean = false

        /**
         * Volatile because onListen and onCancel write it while emitVideoEvent's posted block
         * reads it.
         */
        @Volatile
        private var eventSink: EventChannel.EventSink? = null

        @Volatile
        private var pluginInstance: TosinAdNativePlugin? = null

        /**
         * Static, so a successful init holds for the process and for every plugin instance.
         */
        @Volatile
        private var sdkReady: Boolean = false

        @Volatile
        private var initInFlight: Boolean = false

        /**
         * Guarded by synchronized blocks in initSdk and finishInit.
         */
        private val initWaiters = mutableListOf<(Boolean) -> Unit>()

        /** 向 Dart 推送事件（主线程发送） */
        fun emitVideoEvent(payload: Map<String, Any>) {
            // The sink is read when the posted block runs, so an event posted just before onCancel
            // is dropped.
            Log.i(TAG, "短视频 发送事件 payload=$payload")
            mainHandler.post {
                eventSink?.success(payload)
            }
        }

        /**
         * Posts from any thread run on the main looper; the channel replies and view work here
         * rely on it.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
    }
}
