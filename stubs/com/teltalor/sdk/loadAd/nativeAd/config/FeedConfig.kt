// Stand-in for the Tosin ad SDK's feed config (an ad service, not rebuilt here); sizes in dp,
// height 0 meaning "as tall as the ad needs".
package com.teltalor.sdk.loadAd.nativeAd.config

class FeedConfig private constructor(val codeId: String, val loadAdNum: Int, val width: Int, val height: Int) {
  class Builder {
    private var codeId = ""
    private var loadAdNum = 1
    private var width = 0
    private var height = 0

    fun codeId(codeId: String) = apply { this.codeId = codeId }

    fun loadAdNum(count: Int) = apply { loadAdNum = count }

    fun width(width: Int) = apply { this.width = width }

    fun height(height: Int) = apply { this.height = height }

    fun build() = FeedConfig(codeId, loadAdNum, width, height)
  }
}
