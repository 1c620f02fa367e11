/*
 * Exercises the earning-announcement path under Robolectric. Method calls on the TTS channel, raw
 * push payloads and push broadcasts all reach JPushEarningTtsHelper, and the tests expect only
 * USER_EARNING items to be spoken. The tests also cover the launcher badge count and the
 * notification channels set up at launch. The helper is a process-wide object, so its private
 * state is reset by reflection before each test. spoken() plays the speech engine's side by
 * completing its init.
 */
package com.dradabex.hnhm.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import com.dradabex.hnhm.call
import com.dradabex.hnhm.engine
import com.dradabex.hnhm.idle
import com.dradabex.hnhm.launchApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class PushTest {
  private val app = RuntimeEnvironment.getApplication()
  private val engine = launchApp().engine

  @Before
  fun resetSpeech() {
    // The helper is a process-wide object; each test starts with no engine and nothing spoken.
    for ((name, value) in listOf("tts" to null, "initPending" to false, "pendingText" to null, "lastSpokenText" to "")) {
      // Names must match the helper's private properties; getDeclaredField throws
      // NoSuchFieldException if one is renamed. The values are those of a helper that has never
      // spoken.
      JPushEarningTtsHelper::class.java.getDeclaredField(name).apply { isAccessible = true }.set(JPushEarningTtsHelper, value)
    }
  }

  /** Plays the speech engine's part: its init succeeds; answers what it spoke last. */
  private fun spoken(): String? {
    idle()
    // If no engine has been created yet, nothing was asked to be spoken, so the answer is null.
    val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return null
    val shadow = shadowOf(tts)
    // onInit is fired at most once per engine, tracked in initialised, so a later call does not
    // re-run init for an engine already started.
    if (!initialised.contains(tts)) {
      initialised += tts
      shadow.onInitListener.onInit(TextToSpeech.SUCCESS)
    }
    // The second idle lets the helper act on the successful init and speak what it had waiting.
    idle()
    return shadow.lastSpokenText
  }

  private val initialised = mutableSetOf<TextToSpeech>()

  /**
   * Sends the broadcast the push receiver listens for, aimed at this app's package, then runs the
   * main looper so the receiver has handled it before the caller asserts.
   */
  private fun push(kind: String, content: String, extras: String) {
    app.sendBroadcast(
      Intent("cn.jpush.android.intent.RECEIVE_MESSAGE")
        .setPackage(app.packageName)
        .addCategory(app.packageName)
        .putExtra("kind", kind)
        .putExtra("title", "通知")
        .putExtra("content", content)
        .putExtra("extras", extras),
    )
    idle()
  }

  @Test
  fun speakTextSpeaksOnlyUserEarning() {
    engine.call(CHANNEL, "speakText", mapOf("bizType" to "order", "text" to "不播报"))
    // A bizType other than USER_EARNING is ignored, and spoken() is null because no engine was
    // ever created.
    assertNull(spoken())
    // Spaces and case in bizType do not matter, and the text is trimmed before speaking; the call
    // itself answers null.
    assertEquals(null, engine.call(CHANNEL, "speakText", mapOf("bizType" to " user_earning ", "text" to " 到账 5 元 ")).value)
    assertEquals("到账 5 元", spoken())
  }

  @Test
  fun announcementsWaitForTheStartingEngineAndAFailedEngineIsReplaced() {
    fun say(text: String) = engine.call(CHANNEL, "speakText", mapOf("bizType" to "USER_EARNING", "text" to text))
    say("到账 1 元")
    idle()
    val failed = ShadowTextToSpeech.getLastTextToSpeechInstance()
    // The first engine's init fails, so the helper must build another engine for the next request.
    shadowOf(failed).onInitListener.onInit(TextToSpeech.ERROR)
    idle()
    say("到账 2 元")
    // While the new engine starts, a later request replaces the waiting one. Only "到账 3 元" is
    // spoken, and on an engine other than the failed one.
    say("到账 3 元")
    assertEquals("到账 3 元", spoken())
    assertTrue(failed !== ShadowTextToSpeech.getLastTextToSpeechInstance())
    assertEquals(listOf("到账 3 元"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
  }

  @Test
  fun pushPayloadFindsTypeAndContentOneLevelDownAndDropsRepeatsWithin3s() {
    val json = """{"title":"x","type":"USER_EARNING","content":"到账 8 元"}"""
    engine.call(CHANNEL, "handlePushPayload", json)
    assertEquals("到账 8 元", spoken())
    // Clearing lets the next null show that the repeat below was not spoken at all.
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText()

    // The same text within 3 s, found one level down under extras with bizType and alert, is
    // dropped as a repeat.
    engine.call(CHANNEL, "handlePushPayload", mapOf("extras" to mapOf("bizType" to "USER_EARNING", "alert" to "到账 8 元")))
    assertNull(spoken())
    Thread.sleep(3000) // the helper dates speech by the wall clock
    // After at least 3 s the same text, read from a JSON string under data with msgType and msg,
    // is spoken again.
    engine.call(CHANNEL, "handlePushPayload", mapOf("data" to """{"msgType":"USER_EARNING","msg":"到账 8 元"}"""))
    assertEquals("到账 8 元", spoken())

    // A non-earning type speaks nothing, so the last spoken text is still the earlier one.
    engine.call(CHANNEL, "handlePushPayload", mapOf("type" to "SYSTEM", "content" to "系统通知"))
    assertEquals("到账 8 元", spoken())

    // Objects nested inside a JSON string payload are searched too.
    engine.call(CHANNEL, "handlePushPayload", """{"title":"x","extras":{"type":"USER_EARNING","content":"到账 9 元"}}""")
    assertEquals("到账 9 元", spoken())
  }

  @Test
  fun receiverRaisesTheBadgeForOtherNotificationsAndSpeaksEarnings() {
    AppLauncherBadgeHelper.applyCount(app, 2)
    // Starting from 2, a non-earning notification raises the badge by one. An earning notification
    // leaves it at 3 and is spoken instead.
    push("notification_arrived", "新消息", """{"type":"CHAT"}""")
    assertEquals(3, AppLauncherBadgeHelper.currentCount(app))
    assertNull(spoken())

    push("notification_arrived", "收益到账 3 元", """{"type":"USER_EARNING"}""")
    assertEquals(3, AppLauncherBadgeHelper.currentCount(app))
    assertEquals("收益到账 3 元", spoken())

    // A custom message with bizType in its extras is spoken as well.
    push("message", "自定义到账 4 元", """{"bizType":"USER_EARNING"}""")
    assertEquals("自定义到账 4 元", spoken())
  }

  @Test
  fun badgeCountIsStoredAndCleared() {
    val badge = "com.dradabex.hnhm/app_launcher_badge"
    // A count sent as 7.0 is taken as 7, a negative count is clamped to 0, and removeBadge clears
    // the count to 0.
    engine.call(badge, "updateBadgeCount", mapOf("count" to 7.0))
    assertEquals(7, AppLauncherBadgeHelper.currentCount(app))
    engine.call(badge, "updateBadgeCount", mapOf("count" to -4))
    assertEquals(0, AppLauncherBadgeHelper.currentCount(app))
    engine.call(badge, "updateBadgeCount", mapOf("count" to 5))
    engine.call(badge, "removeBadge")
    assertEquals(0, AppLauncherBadgeHelper.currentCount(app))
  }

  @Test
  fun channelsCarryTheImMessageSoundAndOneWithAnotherSoundIsRebuilt() {
    val nm = app.getSystemService(NotificationManager::class.java)!!
    // Each of these channels must exist after launch with the im_message sound and with badges
    // enabled.
    for (id in listOf("hm_im_message_v2", "JPush_4_7", "JPush")) {
      val channel = nm.getNotificationChannel(id)
      assertTrue(id, channel.sound.toString().contains("im_message") && channel.canShowBadge())
    }
    // Replaces JPush with a channel that has another sound. ensure must give it back the
    // im_message sound, which is checked by the full resource URI.
    nm.createNotificationChannel(
      NotificationChannel("JPush", "old", NotificationManager.IMPORTANCE_DEFAULT).apply {
        setSound(Uri.parse("android.resource://${app.packageName}/raw/other"), null)
      },
    )
    JPushNotificationChannelHelper.ensure(app)
    assertEquals("android.resource://com.dradabex.hnhm/raw/im_message", nm.getNotificationChannel("JPush").sound.toString())
  }

  private companion object {
    const val CHANNEL = "com.dradabex.hnhm/jpush_earning_tts"
  }
}
