// Stand-in for the Tosin ad SDK's banner config (an ad service, not rebuilt here); width in dp.
package com.teltalor.sdk.loadAd.bannerAd.config

class BannerConfig private constructor(val codeId: String, val width: Int) {
  class Builder {
    private var codeId = ""
    private var width = 0

    fun codeId(codeId: String) = apply { this.codeId = codeId }

    fun width(width: Int) = apply { this.width = width }

    fun build() = BannerConfig(codeId, width)
  }
}
