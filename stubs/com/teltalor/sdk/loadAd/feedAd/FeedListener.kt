// Stand-in for the Tosin ad SDK's feed callbacks (an ad service, not rebuilt here).
package com.teltalor.sdk.loadAd.feedAd

import android.view.View
import com.teltalor.sdk.loadAd.model.AdError
import com.teltalor.sdk.loadAd.model.NativeAdView

interface FeedListener {
  fun onLoadSuccess(nativeList: MutableList<NativeAdView>)

  fun onLoadFail(adError: AdError?)

  fun onADShow(view: View?)

  fun onADShowError(view: View?, fail: String)

  fun onExposure(view: View?)

  fun onADClick(view: View?)

  fun onAdClose(view: View?)
}
