// Working replacement for the AMap search SDK's settings (AMap's servers can't be had here):
// searches may be built only once the privacy policy was shown and agreed.
package com.amap.api.services.core

import android.content.Context

class ServiceSettings private constructor() {
  var apiKey: String = ""

  companion object {
    private val instance = ServiceSettings()

    @Volatile
    private var privacyShown = false

    @Volatile
    private var privacyAgreed = false

    @JvmStatic
    fun getInstance(): ServiceSettings = instance

    @JvmStatic
    fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {
      privacyShown = isContains && isShow
    }

    @JvmStatic
    fun updatePrivacyAgree(context: Context, isAgree: Boolean) {
      privacyAgreed = isAgree
    }

    /** Throws as the SDK's search constructors do before both privacy calls. */
    internal fun checkPrivacy() {
      if (!privacyShown || !privacyAgreed) {
        throw AMapException("privacy not agreed", AMapException.CODE_PRIVACY_NOT_AGREED)
      }
    }
  }
}
