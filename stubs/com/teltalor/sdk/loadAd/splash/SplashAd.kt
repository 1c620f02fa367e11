// Stand-in for the Tosin ad SDK's splash ad (an ad service, not rebuilt here): a loaded ad shows a
// placeholder in the given container.
package com.teltalor.sdk.loadAd.splash

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.teltalor.sdk.loadAd.placeholder
import com.teltalor.sdk.loadAd.answerLoad
import com.teltalor.sdk.loadAd.splash.config.SplashConfig

class SplashAd(private val activity: Activity, private val config: SplashConfig) {
  private var listener: SplashListener? = null
  private var adView: View? = null

  var isReady = false
    private set

  fun loadSplash(listener: SplashListener) {
    this.listener = listener
    answerLoad(config.codeId, listener::onLoadFail) {
      isReady = true
      listener.onLoadSuccess()
    }
  }

  fun showAd(container: ViewGroup) {
    val callback = listener ?: return
    if (!isReady || activity.isFinishing) {
      callback.onShowFail("splash not ready")
      return
    }
    isReady = false
    val view = placeholder(activity, Color.rgb(0x2E, 0x7D, 0x32), "开屏广告")
    view.setOnClickListener { callback.onClicked() }
    container.addView(view, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    adView = view
    callback.onShow()
    callback.onExposure()
  }

  fun destory() {
    adView?.let { (it.parent as? ViewGroup)?.removeView(it) }
    adView = null
    listener = null
  }
}
