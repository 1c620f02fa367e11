// Stand-in for Huawei AGConnect's instance (the SDK is not served here): initialize keeps the
// instance built from the read config.
package com.huawei.agconnect

import android.content.Context
import org.json.JSONObject

class AGConnectInstance private constructor(val context: Context, val config: JSONObject) {
  companion object {
    @Volatile
    private var instance: AGConnectInstance? = null

    @JvmStatic
    fun getInstance(): AGConnectInstance? = instance

    @JvmStatic
    fun initialize(context: Context, builder: AGConnectOptionsBuilder) {
      val config = builder.config ?: throw IllegalStateException("AGConnect config not read")
      instance = AGConnectInstance(context.applicationContext, config)
    }
  }
}
