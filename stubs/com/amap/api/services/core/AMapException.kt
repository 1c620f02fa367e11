// Working replacement for the AMap search SDK's exception (AMap's servers can't be had here).
package com.amap.api.services.core

class AMapException(message: String, val errorCode: Int) : Exception(message) {
  companion object {
    const val CODE_PRIVACY_NOT_AGREED = 10001
  }
}
