// Stand-in for the Tosin ad SDK's loaded feed ad (an ad service, not rebuilt here).
package com.teltalor.sdk.loadAd.model

import android.view.View

class NativeAdView(val view: View?)
