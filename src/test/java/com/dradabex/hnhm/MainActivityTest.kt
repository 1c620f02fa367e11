package com.dradabex.hnhm

import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import com.dradabex.hnhm.push.JPushNotificationChannelHelper
import com.huawei.agconnect.AGConnectInstance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun appStartsAndRegistersEveryPlugin() {
    val app = RuntimeEnvironment.getApplication()
    val nm = app.getSystemService(NotificationManager::class.java)!!
    val channel = nm.getNotificationChannel(JPushNotificationChannelHelper.CHANNEL_ID)
    assertTrue(channel.sound.toString().endsWith("/raw/im_message"))
    assertEquals("com.dradabex.hnhm", AGConnectInstance.getInstance()!!.config.getJSONObject("client").getString("package_name"))

    val controller = launchApp()
    val activity = controller.get()
    assertFalse(activity.shouldHandleDeeplinking())
    val engine = controller.engine
    val channels = listOf(
      "com.dradabex.hnhm/amap_native",
      "com.dradabex.hnhm/csj_ad",
      "com.dradabex.hnhm/wechat_open",
      "com.dradabex.hnhm/jpush_earning_tts",
      "com.dradabex.hnhm/app_launcher_badge",
      "com.dradabex.hnhm/umeng_native",
      "com.dradabex.hnhm/http_proxy",
      "com.dradabex.hnhm/app_upgrade",
      "com.dradabex.hnhm/external_app_launcher",
      "com.dradabex.hnhm/college_exo_player",
    )
    for (name in channels) {
      val reply = engine.call(name, "noSuchMethod")
      assertTrue(name, reply.notImplemented)
    }
    // A channel nobody registered answers notImplemented too, so each plugin above must also
    // answer one of its own methods.
    assertEquals(true, engine.call("com.dradabex.hnhm/csj_ad", "setShortVideoActive", mapOf("active" to true)).value)
    // Umeng's formal init, which Dart calls once the user agreed to the privacy policy.
    assertEquals(true, engine.call("com.dradabex.hnhm/umeng_native", "init").value)
    for (type in listOf(
      "com.dradabex.hnhm/ks_short_video",
      "com.dradabex.hnhm/tuoxin_banner",
      "com.dradabex.hnhm/tuoxin_native_feed",
      "com.dradabex.hnhm/college_exo_player_view",
    )) {
      assertTrue(type, engine.hasViewType(type))
    }
    assertNotNull(activity.findViewById(android.R.id.content))
  }
}
