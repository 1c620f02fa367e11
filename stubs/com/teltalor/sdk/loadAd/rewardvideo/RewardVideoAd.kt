// Stand-in for the Tosin ad SDK's reward video (an ad service, not rebuilt here): a shown ad covers
// the activity with a placeholder, plays for a short while, verifies the reward with an order
// number made for that show, completes and closes.
package com.teltalor.sdk.loadAd.rewardvideo

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import com.teltalor.sdk.loadAd.mainHandler
import com.teltalor.sdk.loadAd.placeholder
import com.teltalor.sdk.loadAd.rewardvideo.config.RewardVideoConfig
import com.teltalor.sdk.loadAd.answerLoad
import java.util.UUID

class RewardVideoAd(private val activity: Activity, private val config: RewardVideoConfig) {
  private var listener: RewardVideoListener? = null
  private var orderNo: String? = null

  var isReady = false
    private set

  fun getOrderNo(): String? = orderNo

  fun loadRewardVideo(listener: RewardVideoListener) {
    this.listener = listener
    answerLoad(config.codeId, listener::onLoadFail) {
      isReady = true
      listener.onLoadSuccess()
    }
  }

  fun showAd(activity: Activity) {
    val callback = listener ?: return
    val content = activity.findViewById<ViewGroup>(android.R.id.content)
    if (!isReady || activity.isFinishing || content == null) {
      callback.onADShowError("reward video not ready")
      return
    }
    isReady = false
    val view = placeholder(activity, Color.rgb(0x6A, 0x1B, 0x9A), "激励视频")
    view.setOnClickListener { callback.onADClick() }
    content.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    callback.onADShow()
    callback.onExposure()
    mainHandler.postDelayed({
      orderNo = "${config.codeId}-${UUID.randomUUID()}"
      callback.onRewardVerify()
      callback.onVideoComplete()
      content.removeView(view)
      callback.onAdClose()
    }, PLAY_MILLIS)
  }

  private companion object {
    const val PLAY_MILLIS = 1500L
  }
}
