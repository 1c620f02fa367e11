// Stand-in for the Tosin ad SDK's short-video config (an ad service, not rebuilt here).
package com.teltalor.sdk.loadAd.video.config

class VideoConfig private constructor(val codeId: String) {
  class Builder {
    private var codeId = ""

    fun codeId(codeId: String) = apply { this.codeId = codeId }

    fun build() = VideoConfig(codeId)
  }
}
