// Stand-in for the Tosin ad SDK's reward video config (an ad service, not rebuilt here).
package com.teltalor.sdk.loadAd.rewardvideo.config

class RewardVideoConfig private constructor(val codeId: String, val userId: String, val extraData: String) {
  class Builder {
    private var codeId = ""
    private var userId = ""
    private var extraData = ""

    fun codeId(codeId: String) = apply { this.codeId = codeId }

    fun setUserId(userId: String) = apply { this.userId = userId }

    fun setExtraData(extraData: String) = apply { this.extraData = extraData }

    fun build() = RewardVideoConfig(codeId, userId, extraData)
  }
}
