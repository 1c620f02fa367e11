// Stand-in for the Tosin ad SDK (an ad service, not rebuilt here): init answers on the main looper,
// succeeding for a positive appId.
package com.teltalor.sdk.initsdk.init

import android.app.Application
import com.teltalor.sdk.loadAd.mainHandler

class TosinSDK private constructor() {
  var config: TosinInitConfig? = null
    private set

  fun init(application: Application, config: TosinInitConfig, listener: InitListener) {
    mainHandler.post {
      if (config.appId > 0L) {
        this.config = config
        listener.onInitSuccess()
      } else {
        listener.onInitFail("invalid appId ${config.appId}")
      }
    }
  }

  companion object {
    private val instance = TosinSDK()

    @JvmStatic
    fun getInstance(): TosinSDK = instance
  }
}
