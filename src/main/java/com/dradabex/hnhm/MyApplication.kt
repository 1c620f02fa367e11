package com.dradabex.hnhm

import android.app.Application
import android.util.Log
import com.dradabex.hnhm.analytics.UmengNativePlugin
import com.dradabex.hnhm.push.JPushNotificationChannelHelper
import com.huawei.agconnect.AGConnectInstance
import com.huawei.agconnect.AGConnectOptionsBuilder

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Each step runs once per process before any component starts. A failure in initAgConnect
        // is logged and does not stop startup.
        UmengNativePlugin.preInitApplication(this)
        JPushNotificationChannelHelper.ensure(this)
        initAgConnect()
    }

    /**
     * Initializes AGConnect from the bundled agconnect-services.json asset; failures are only logged.
     */
    private fun initAgConnect() {
        try {
            val options =
                AGConnectOptionsBuilder().apply {
                    // The asset stream is closed once the options have read it.
                    assets.open("agconnect-services.json").use { setInputStream(it) }
                }
            AGConnectInstance.initialize(this, options)
        } catch (e: Exception) {
            // A missing asset or bad config ends up here, and the app continues without AGConnect.
            Log.w(TAG, "AGConnect init skipped: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "MyApplication"
    }
}
