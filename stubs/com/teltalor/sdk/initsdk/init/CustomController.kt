// Stand-in for the Tosin ad SDK's privacy hooks (an ad service, not rebuilt here): the app
// overrides each to say which data sources the SDK may use.
package com.teltalor.sdk.initsdk.init

open class CustomController {
  open fun canUsePhoneState(): Boolean = false

  open fun canUseAndroidId(): Boolean = false

  open fun canUseWifiState(): Boolean = false

  open fun canUseMacAddress(): Boolean = false

  open fun canReadLocation(): Boolean = false

  open fun canGetInstallPackages(): Boolean = false

  open fun canUseOaid(): Boolean = false
}
