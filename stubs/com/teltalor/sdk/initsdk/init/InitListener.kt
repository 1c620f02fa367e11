// Stand-in for the Tosin ad SDK's init callback (an ad service, not rebuilt here).
package com.teltalor.sdk.initsdk.init

interface InitListener {
  fun onInitFail(fail: String)

  fun onInitSuccess()
}
