/*
 * Shows one native feed ad from the teltalor SDK in a Flutter platform view and reports the ad's
 * height back to Dart. Loading follows the banner view's pattern: layout-driven retries, an SDK
 * readiness check, and one request guarded by didRequest and disposed. Only a width is required,
 * and contentWidth can override it; fixedHeight is optional. On success the first NativeAdView is
 * measured at the request width. The larger of that height and fixedHeight is sent over the size
 * channel, keyed by adKey, before the view is added to the container.
 */
package com.dradabex.hnhm.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.teltalor.sdk.loadAd.feedAd.FeedListener
import com.teltalor.sdk.loadAd.model.AdError
import com.teltalor.sdk.loadAd.model.NativeAdView
import com.teltalor.sdk.loadAd.nativeAd.FeedAd
import com.teltalor.sdk.loadAd.nativeAd.config.FeedConfig
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import kotlin.math.abs

internal class TosinNativeFeedPlatformView(
    private val context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
    args: Any?,
    private val activityProvider: () -> Activity?,
) : PlatformView {
    /**
     * Null when args is not a map, in which case every value below falls back to its default.
     */
    private val argMap = args as? Map<String, Any?>
    /**
     * Falls back to the view id; for example, with no adKey and viewId 7 it is "7". It goes with
     * every height message so Dart can tell the views apart.
     */
    val adKey = (argMap?.get("adKey") ?: viewId).toString()
    private val slotId = readSlotId(args, TosinAdNativePlugin.ANDROID_NATIVE_FEED_SLOT_ID)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var didRequest = false
    private var feedAd: FeedAd? = null
    private var disposed = false
    /**
     * When above 1 it is sent to the SDK in dp, and it also acts as a minimum for the reported
     * height.
     */
    private val fixedHeightPx = argMap.readFixedHeight()
    /**
     * When above 1 it replaces the measured container width for both the request and the
     * measurement.
     */
    private val contentWidthPx = argMap.readOptionalFloat("contentWidth")
    /**
     * Starts at 0, so the first valid height is always sent.
     */
    private var reportedHeight = 0f
    private val sizeChannel = BasicMessageChannel<Any?>(
        messenger,
        TosinAdNativePlugin.NATIVE_FEED_SIZE_CHANNEL,
        StandardMessageCodec.INSTANCE,
    )

    val container: FrameLayout = FrameLayout(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // Unlike the banner container, clipping is off, so the ad view may draw outside the
        // container bounds.
        clipChildren = false
        clipToPadding = false
    }

    init {
        Log.i(TAG, "信息流 PlatformView 创建 viewId=$viewId adKey=$adKey slot=$slotId fixedHeight=$fixedHeightPx")
        // Same retry-on-layout scheme as the banner: the first pass with a usable width triggers
        // the request.
        container.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            loadNativeIfNeeded()
        }
        container.post { loadNativeIfNeeded() }
    }

    override fun getView(): View = container

    override fun dispose() {
        disposed = true
        try {
            feedAd?.destory()
        } catch (_: Exception) {
        }
        feedAd = null
        container.removeAllViews()
    }

    private fun loadNativeIfNeeded() {
        if (didRequest) return

        val measuredWidth = container.width
        // Only the width gates the request; the height comes from measuring the ad after it loads.
        if (measuredWidth <= 1) return
        // For example, contentWidth 320.0 gives 320, while a null or 0.5 contentWidth uses the
        // container width.
        val widthPx = contentWidthPx?.takeIf { it > 1f }?.toInt() ?: measuredWidth

        val activity = activityProvider() ?: context.resolveActivity()
        if (activity == null) {
            Log.e(TAG, "信息流 失败：Activity 不可用 adKey=$adKey")
            return
        }

        TosinAdNativePlugin.ensureAdSdkReady { ready ->
            if (!ready) {
                Log.e(TAG, "信息流 失败：SDK 未就绪 adKey=$adKey")
                return@ensureAdSdkReady
            }

            mainHandler.post {
                // A view disposed while SDK readiness was pending makes no request.
                if (didRequest || disposed) return@post
                didRequest = true

                val widthDp = pxToDp(context, widthPx.toFloat()).coerceAtLeast(1)
                // 未指定固定高度时 height 传 0
                val heightDp = fixedHeightPx?.takeIf { it > 1f }?.let { pxToDp(context, it).coerceAtLeast(1) } ?: 0
                Log.i(
                    TAG,
                    "信息流 开始 loadNative slot=$slotId adKey=$adKey widthDp=$widthDp heightDp=$heightDp",
                )

                val feedConfig = FeedConfig.Builder()
                    .codeId(slotId)
                    .loadAdNum(1)
                    .width(widthDp)
                    .height(heightDp)
                    .build()

                // A feed ad left from a failed or closed request is destroyed before it is replaced.
                try {
                    feedAd?.destory()
                } catch (_: Exception) {
                }
                feedAd = FeedAd(activity, feedConfig).also { ad ->
                    ad.loadNative(object : FeedListener {
                        override fun onLoadSuccess(nativeList: MutableList<NativeAdView>) {
                            // An empty list is handled like a failure, so a later layout pass can
                            // retry.
                            val nativeAdView = nativeList.firstOrNull()
                            if (nativeAdView == null) {
                                Log.e(TAG, "信息流 成功但 nativeList 为空 adKey=$adKey")
                                didRequest = false
                                return
                            }
                            Log.i(TAG, "信息流 加载成功 adKey=$adKey")
                            attachNativeView(nativeAdView, widthPx)
                        }

                        override fun onLoadFail(adError: AdError?) {
                            Log.e(TAG, "信息流 加载失败 adKey=$adKey error=${adError?.errorMsg}")
                            didRequest = false
                        }

                        override fun onADShow(view: View?) {
                            Log.i(TAG, "信息流 曝光 adKey=$adKey")
                        }

                        override fun onADShowError(view: View?, fail: String) {
                            Log.e(TAG, "信息流 展示失败 adKey=$adKey message=$fail")
                        }

                        // Exposure events are ignored.
                        override fun onExposure(view: View?) = Unit

                        override fun onADClick(view: View?) {
                            Log.i(TAG, "信息流 点击 adKey=$adKey")
                        }

                        override fun onAdClose(view: View?) {
                            Log.i(TAG, "信息流 关闭 adKey=$adKey")
                            container.removeAllViews()
                            didRequest = false
                        }
                    })
                }
            }
        }
    }

    /**
     * Returns early if the ad has no view or if that same view is already attached, so a repeated
     * success callback does nothing.
     */
    private fun attachNativeView(nativeAdView: NativeAdView, widthPx: Int) {
        val adView = nativeAdView.view ?: return
        if (container.childCount > 0 && container.getChildAt(0) === adView) return

        container.removeAllViews()
        (adView.parent as? ViewGroup)?.removeView(adView)

        val measuredHeight = adView.measureAdHeight(widthPx)
        // Both values are in px. Measured 250 with fixed 300 reports 300; measured 400 with fixed
        // 300 reports 400.
        val reportHeight = if (fixedHeightPx != null && fixedHeightPx > measuredHeight) {
            fixedHeightPx
        } else {
            measuredHeight
        }
        reportHeightIfNeeded(reportHeight)
        // WRAP_CONTENT lets the ad take its own height, pinned to the top of the container.
        container.addView(
            adView,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                .apply {
                    gravity = Gravity.TOP
                },
        )
        // 调整广告视图的底部布局
        NativeFeedAdBottomLayoutHelper.adjust(adView)
    }

    /**
     * Measures at an exact width with no height limit. If the result is 1 px or less, it falls
     * back to 16:9; for example, width 1080 gives 607.5.
     */
    private fun View.measureAdHeight(widthPx: Int): Float {
        measure(
            View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        return measuredHeight.toFloat().takeIf { it > 1f } ?: widthPx * 9f / 16f
    }

    private fun reportHeightIfNeeded(height: Float) {
        // Skips heights of 1 px or less and changes under half a pixel; for example, 600.2
        // followed by 600.5 sends nothing new.
        if (height <= 1f || abs(reportedHeight - height) < 0.5f) return
        reportedHeight = height
        sizeChannel.send(
            mapOf(
                "adKey" to adKey,
                "height" to height.toDouble(),
            ),
        )
        Log.i(TAG, "信息流 回传高度 adKey=$adKey height=$height")
    }

    private companion object {
        const val TAG = "妥信广告"
    }
}
