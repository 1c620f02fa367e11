// Stand-in for the Tosin ad SDK's splash callbacks (an ad service, not rebuilt here).
package com.teltalor.sdk.loadAd.splash

import com.teltalor.sdk.loadAd.model.AdError

interface SplashListener {
  fun onShow()

  fun onExposure()

  fun onDismiss()

  fun onClicked()

  fun onLoadSuccess()

  fun onLoadFail(adError: AdError?)

  fun onShowFail(fail: String)
}
