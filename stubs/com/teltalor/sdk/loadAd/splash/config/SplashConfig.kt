// Stand-in for the Tosin ad SDK's splash config (an ad service, not rebuilt here).
package com.teltalor.sdk.loadAd.splash.config

class SplashConfig private constructor(val codeId: String, val userId: String) {
  class Builder {
    private var codeId = ""
    private var userId = ""

    fun codeId(codeId: String) = apply { this.codeId = codeId }

    fun setUserId(userId: String) = apply { this.userId = userId }

    fun build() = SplashConfig(codeId, userId)
  }
}
