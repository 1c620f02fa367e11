// Stand-in for the Tosin ad SDK's init config (an ad service, not rebuilt here).
package com.teltalor.sdk.initsdk.init

class TosinInitConfig private constructor(
  val appId: Long,
  val isDebug: Boolean,
  val customController: CustomController?,
) {
  class Builder {
    private var appId = 0L
    private var isDebug = false
    private var customController: CustomController? = null

    fun appId(appId: Long) = apply { this.appId = appId }

    fun isDebug(isDebug: Boolean) = apply { this.isDebug = isDebug }

    fun customController(controller: CustomController) = apply { customController = controller }

    fun build() = TosinInitConfig(appId, isDebug, customController)
  }
}
