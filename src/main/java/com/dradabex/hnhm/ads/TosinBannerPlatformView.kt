/*
 * Shows a banner ad from the teltalor SDK inside a Flutter platform view. Both a layout-change
 * listener and one posted call run loadBannerIfNeeded. It waits until the container has a real
 * size and an Activity is available, asks the plugin whether the SDK is ready, then makes the
 * request on the main thread. didRequest stops duplicate requests and is cleared after a failure
 * or close, so a later layout pass can request again. disposed blocks requests still pending when
 * dispose runs.
 */
package com.dradabex.hnhm.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.teltalor.sdk.loadAd.bannerAd.BannerAd
import com.teltalor.sdk.loadAd.bannerAd.BannerListener
import com.teltalor.sdk.loadAd.bannerAd.config.BannerConfig
import com.teltalor.sdk.loadAd.model.AdError
import io.flutter.plugin.platform.PlatformView

/**
 * Banner PlatformView：
 * 获取 Activity → 创建容器 → new BannerAd(activity, config) → loadBanner(listener) → showAd(container)。
 */
internal class TosinBannerPlatformView(
    private val context: Context,
    viewId: Int,
    args: Any?,
    private val activityProvider: () -> Activity?,
) : PlatformView {
    /**
     * Passed to BannerConfig.codeId on every request.
     */
    private val slotId = readSlotId(args, TosinAdNativePlugin.ANDROID_BANNER_SLOT_ID)
    /**
     * Moves the work from the ensureAdSdkReady callback onto the main thread, where the flags are
     * re-checked and the container is touched.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * True from the moment a request is made until the load fails or the ad is closed.
     */
    private var didRequest = false
    /**
     * Kept so the current ad can be destroyed when it is replaced or the view is disposed.
     */
    private var bannerAd: BannerAd? = null
    /**
     * Set once by dispose and never reset.
     */
    private var disposed = false

    val container: FrameLayout = FrameLayout(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        clipChildren = true
        clipToPadding = true
    }

    init {
        Log.i(TAG, "Banner PlatformView 创建 viewId=$viewId slot=$slotId")
        // At construction the container is 0x0, so each layout pass retries until it has a size.
        // Once didRequest is set, later passes return at once.
        container.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            loadBannerIfNeeded()
        }
        // Gives one more attempt after the current message in case no later layout change reaches
        // the listener.
        container.post { loadBannerIfNeeded() }
    }

    override fun getView(): View = container

    /**
     * Errors from destroying the ad are swallowed so the container is still cleared.
     */
    override fun dispose() {
        disposed = true
        try {
            bannerAd?.destory()
        } catch (_: Exception) {
        }
        bannerAd = null
        container.removeAllViews()
    }

    private fun loadBannerIfNeeded() {
        if (didRequest) return

        val width = container.width
        val height = container.height
        // Both sides must be above 1 px; for example, a 1080x0 container is skipped until it gets
        // a height.
        if (width <= 1 || height <= 1) return

        val activity = activityProvider() ?: context.resolveActivity()
        if (activity == null) {
            Log.e(TAG, "Banner 失败：Activity 不可用")
            return
        }

        TosinAdNativePlugin.ensureAdSdkReady { ready ->
            if (!ready) {
                Log.e(TAG, "Banner 失败：SDK 未就绪")
                return@ensureAdSdkReady
            }

            mainHandler.post {
                // Several layout passes can get past the first check before the flag is set.
                // Re-checking on the main thread lets only the first posted block make the
                // request. A view disposed while SDK readiness was pending makes none.
                if (didRequest || disposed) return@post
                didRequest = true

                // Only the width is sent to the SDK. coerceAtLeast keeps it at 1 dp or more.
                val bannerWidthDp = pxToDp(context, width.toFloat()).coerceAtLeast(1)
                Log.i(TAG, "Banner 开始 loadBanner slot=$slotId widthDp=$bannerWidthDp")

                val bannerConfig = BannerConfig.Builder()
                    .codeId(slotId)
                    .width(bannerWidthDp)
                    .build()
                // A banner left from a failed or closed request is destroyed before it is replaced.
                try {
                    bannerAd?.destory()
                } catch (_: Exception) {
                }
                val ad = BannerAd(activity, bannerConfig)
                bannerAd = ad
                ad.loadBanner(object : BannerListener {
                    override fun onLoadSuccess() {
                        Log.i(TAG, "Banner 加载成功")
                        // If the Activity is finishing, the loaded banner is not shown and
                        // didRequest stays true.
                        if (!activity.isFinishing) {
                            ad.showAd(container)
                        }
                    }

                    override fun onLoadFail(adError: AdError?) {
                        Log.e(TAG, "Banner 加载失败 error=${adError?.errorMsg}")
                        // Cleared so the next layout change can retry.
                        didRequest = false
                    }

                    override fun onADShow() {
                        Log.i(TAG, "Banner 曝光")
                    }

                    override fun onADShowError(message: String?) {
                        Log.e(TAG, "Banner 展示失败 message=$message")
                    }

                    override fun onAdClose() {
                        Log.i(TAG, "Banner 关闭")
                        // The closed banner is removed, and clearing the flag lets a later layout
                        // pass load a new one.
                        container.removeAllViews()
                        didRequest = false
                    }

                    override fun onADClick() {
                        Log.i(TAG, "Banner 点击")
                    }
                })
            }
        }
    }

    private companion object {
        const val TAG = "妥信广告"
    }
}
