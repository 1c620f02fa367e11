// Stand-in for the Tosin ad SDK's reward video callbacks (an ad service, not rebuilt here).
package com.teltalor.sdk.loadAd.rewardvideo

import com.teltalor.sdk.loadAd.model.AdError

interface RewardVideoListener {
  fun onRewardVerify()

  fun onVideoComplete()

  fun onAdClose()

  fun onExposure()

  fun onADShowError(message: String)

  fun onADShow()

  fun onLoadSuccess()

  fun onLoadFail(adError: AdError?)

  fun onADClick()
}
