/*
 * Starts the app under Robolectric and checks what startup sets up: the push notification channel
 * and its sound, the AGConnect config and deeplink handling. It then checks that each listed
 * method channel and platform view type is registered on the Flutter engine.
 */
package com.dradabex.hnhm

import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import com.dradabex.hnhm.push.JPushNotificationChannelHelper
import com.huawei.agconnect.AGConnectInstance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    // The notification channel is checked before any activity launches, so it must be created
    // during application start. Its sound is a raw resource.
    assertTrue(channel.sound.toString().endsWith("/raw/im_message"))
    assertEquals("com.dradabex.hnhm", AGConnectInstance.getInstance()!!.config.getJSONObject("client").getString("package_name"))

    val controller = launchApp()
    val activity = controller.get()
    assertFalse(activity.shouldHandleDeeplinking())
    val engine = controller.engine
    // One harmless call a plugin: a channel without a handler would answer notImplemented.
    val calls = listOf(
      Triple("amap_native", "searchPoiKeyword", mapOf("keyword" to "")),
      Triple("csj_ad", "setShortVideoActive", mapOf("active" to true)),
      Triple("wechat_open", "isInstalled", null),
      Triple("jpush_earning_tts", "speakText", mapOf("bizType" to "OTHER", "text" to "x")),
      Triple("app_launcher_badge", "removeBadge", null),
      Triple("http_proxy", "getSystemProxy", null),
      Triple("app_upgrade", "getDownloadDir", null),
      Triple("external_app_launcher", "isAppInstalled", mapOf("packageName" to "")),
      Triple("college_exo_player", "create", mapOf("hostId" to 99)),
    )
    // Each call must be answered, neither notImplemented nor with an error code. The channel name
    // is the assertion message, so a failure names the plugin.
    for ((channel, method, args) in calls) {
      // Names are prefixed, so college_exo_player becomes CollegeExoPlayerPlugin's METHOD_CHANNEL.
      // Its create leaves host 99 in the process-wide map.
      val reply = engine.call("com.dradabex.hnhm/$channel", method, args)
      assertTrue(channel, reply.done && !reply.notImplemented && reply.errorCode == null)
    }
    // Umeng's formal init, which Dart calls once the user agreed to the privacy policy, answers true.
    assertEquals(true, engine.call("com.dradabex.hnhm/umeng_native", "init").value)
    for (type in listOf(
      "com.dradabex.hnhm/ks_short_video",
      "com.dradabex.hnhm/tuoxin_banner",
      "com.dradabex.hnhm/tuoxin_native_feed",
      "com.dradabex.hnhm/college_exo_player_view",
    )) {
      // Each platform view type must have a factory registered.
      assertTrue(type, engine.hasViewType(type))
    }
  }
}
