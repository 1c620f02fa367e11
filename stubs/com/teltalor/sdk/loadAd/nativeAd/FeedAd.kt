// Stand-in for the Tosin ad SDK's feed ad (an ad service, not rebuilt here): each ad is placeholder
// art laid out as a feed ad is, an image block and a title over a RelativeLayout bottom bar with
// the "广告" label, a call-to-action text and a small close icon.
package com.teltalor.sdk.loadAd.nativeAd

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.teltalor.sdk.loadAd.dpToPx
import com.teltalor.sdk.loadAd.feedAd.FeedListener
import com.teltalor.sdk.loadAd.model.NativeAdView
import com.teltalor.sdk.loadAd.nativeAd.config.FeedConfig
import com.teltalor.sdk.loadAd.placeholder
import com.teltalor.sdk.loadAd.answerLoad

class FeedAd(private val activity: Activity, private val config: FeedConfig) {
  private var listener: FeedListener? = null

  fun loadNative(listener: FeedListener) {
    this.listener = listener
    answerLoad(config.codeId, listener::onLoadFail) {
      listener.onLoadSuccess(MutableList(config.loadAdNum.coerceAtLeast(1)) { NativeAdView(buildAdView(listener)) })
    }
  }

  private fun buildAdView(listener: FeedListener): View {
    val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val widthPx = dpToPx(activity, config.width)
    root.addView(
      placeholder(activity, Color.rgb(0xEF, 0x6C, 0x00), "图片"),
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, widthPx * 9 / 16),
    )
    root.addView(TextView(activity).apply {
      text = "信息流示例标题"
      setTextColor(Color.BLACK)
    })
    // Label, call-to-action and close icon share one row: label at the start, the icon at the end
    // and the call-to-action just before it.
    val bar = RelativeLayout(activity)
    bar.addView(
      TextView(activity).apply {
        text = "广告"
        setTextColor(Color.DKGRAY)
      },
      RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        addRule(RelativeLayout.ALIGN_PARENT_START)
      },
    )
    val closeSize = dpToPx(activity, 16)
    val close = ImageView(activity).apply {
      id = View.generateViewId()
      setImageDrawable(ColorDrawable(Color.GRAY))
      setOnClickListener { listener.onAdClose(root) }
    }
    bar.addView(
      close,
      RelativeLayout.LayoutParams(closeSize, closeSize).apply { addRule(RelativeLayout.ALIGN_PARENT_END) },
    )
    bar.addView(
      TextView(activity).apply {
        text = "查看详情"
        setTextColor(Color.rgb(0x0D, 0x47, 0xA1))
        setOnClickListener { listener.onADClick(root) }
      },
      RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        addRule(RelativeLayout.START_OF, close.id)
      },
    )
    root.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(v: View) {
        listener.onADShow(root)
        listener.onExposure(root)
      }

      override fun onViewDetachedFromWindow(v: View) = Unit
    })
    return root
  }

  fun destory() {
    listener = null
  }
}
