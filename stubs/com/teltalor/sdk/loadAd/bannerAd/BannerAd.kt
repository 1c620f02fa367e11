// Stand-in for the Tosin ad SDK's banner (an ad service, not rebuilt here): a placeholder of the
// requested width in the container.
package com.teltalor.sdk.loadAd.bannerAd

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import com.teltalor.sdk.loadAd.bannerAd.config.BannerConfig
import com.teltalor.sdk.loadAd.dpToPx
import com.teltalor.sdk.loadAd.placeholder
import com.teltalor.sdk.loadAd.answerLoad

class BannerAd(private val activity: Activity, private val config: BannerConfig) {
  private var listener: BannerListener? = null
  private var loaded = false

  fun loadBanner(listener: BannerListener) {
    this.listener = listener
    answerLoad(config.codeId, listener::onLoadFail) {
      loaded = true
      listener.onLoadSuccess()
    }
  }

  fun showAd(container: ViewGroup) {
    val callback = listener ?: return
    if (!loaded) {
      callback.onADShowError("banner not loaded")
      return
    }
    val width = dpToPx(activity, config.width)
    val view = placeholder(activity, Color.rgb(0x15, 0x65, 0xC0), "横幅广告")
    view.setOnClickListener { callback.onADClick() }
    container.removeAllViews()
    container.addView(view, FrameLayout.LayoutParams(width, width * 10 / 64))
    callback.onADShow()
  }

  fun destory() {
    listener = null
  }
}
