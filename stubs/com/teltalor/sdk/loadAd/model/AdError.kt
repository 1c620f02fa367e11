// Stand-in for the Tosin ad SDK's load error (an ad service, not rebuilt here).
package com.teltalor.sdk.loadAd.model

class AdError(val errorMsg: String)
