// Stand-in for the Tosin ad SDK's banner callbacks (an ad service, not rebuilt here).
package com.teltalor.sdk.loadAd.bannerAd

import com.teltalor.sdk.loadAd.model.AdError

interface BannerListener {
  fun onLoadSuccess()

  fun onLoadFail(adError: AdError?)

  fun onADShow()

  fun onADShowError(message: String?)

  fun onAdClose()

  fun onADClick()
}
