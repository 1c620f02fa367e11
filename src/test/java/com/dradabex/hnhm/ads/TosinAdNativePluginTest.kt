/*
 * Exercises the ad plugin end to end through its method, event and message channels on a
 * Robolectric-launched activity. It covers SDK init gated by privacy consent, the splash
 * countdown, reward video preload and show, banner and feed layout, and short-video visibility.
 * Rendered ads are found by walking the activity's content view tree for exact text. Some tests
 * reset the plugin's static sdkReady flag by reflection so that init runs its consent check again.
 */
package com.dradabex.hnhm.ads

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.dradabex.hnhm.Reply
import com.dradabex.hnhm.call
import com.dradabex.hnhm.engine
import com.dradabex.hnhm.idle
import com.dradabex.hnhm.idleUntil
import com.dradabex.hnhm.launchApp
import com.teltalor.sdk.loadAd.video.LoadVideo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TosinAdNativePluginTest {
  /**
   * JUnit builds a new instance for each test, so each test gets its own activity and engine.
   */
  private val controller = launchApp()
  private val engine = controller.engine
  private val content: View = controller.get().findViewById<ViewGroup>(android.R.id.content)!!

  /**
   * Depth-first list of root and all its descendants, root first.
   */
  private fun views(root: View = content): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

  private fun text(word: String): TextView? = views().filterIsInstance<TextView>().firstOrNull { it.text.toString() == word }

  private fun initAfterConsent() = assertEquals(true, engine.call(CSJ, "initSdk", mapOf("afterPrivacyConsent" to true)).value)

  @Test
  fun initFollowsPrivacyConsentAndConcurrentCallsShareOneOutcome() {
    // With sdkReady cleared and the stored consent removed, a plain initSdk answers false.
    TosinAdNativePlugin::class.java.getDeclaredField("sdkReady").apply { isAccessible = true }.setBoolean(null, false)
    val prefs = controller.get().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    prefs.edit().remove("flutter.hm_privacy_consent_agreed").commit()
    assertEquals(false, engine.call(CSJ, "initSdk").value)

    val first = Reply()
    val second = Reply()
    // Both calls are sent before the looper runs, so the second arrives while the first is still
    // in progress; both must answer true.
    engine.invokeMethod(CSJ, "initKsSdk", mapOf("afterPrivacyConsent" to true), first)
    engine.invokeMethod(CSJ, "initCsjSdk", null, second)
    idleUntil { first.done && second.done }
    assertEquals(true, first.value)
    assertEquals(true, second.value)

    TosinAdNativePlugin::class.java.getDeclaredField("sdkReady").apply { isAccessible = true }.setBoolean(null, false)
    // Consent stored under this key is enough, without the afterPrivacyConsent argument.
    prefs.edit().putBoolean("flutter.hm_privacy_consent_agreed", true).commit()
    assertEquals(true, engine.call(CSJ, "initCsjSdk").value)
  }

  @Test
  fun splashShowsSkipButtonAndEndsWithCountdown() {
    initAfterConsent()
    val splash = Reply()
    engine.invokeMethod(CSJ, "showSplashAd", mapOf("countdownSeconds" to 2), splash)
    // Lets the splash appear; a second showSplashAd while it is up answers false.
    idle(100)
    assertEquals(false, engine.call(CSJ, "showSplashAd").value)
    assertNotNull(text("2S 跳过"))
    assertNotNull(text("开屏广告"))
    idle(1000)
    assertNotNull(text("1S 跳过"))
    // The splash call stays unanswered until the countdown ends. With 2 seconds, it answers true
    // only after the second idle(1000).
    assertFalse(splash.done)
    idle(1000)
    assertEquals(true, splash.value)
    assertNull(text("开屏广告"))
  }

  @Test
  fun rewardVideoPreloadsShowsAndVerifiesWithTheShowsOrderNumber() {
    initAfterConsent()
    val events = engine.listen(EVENTS, null)
    assertEquals(true, engine.call(CSJ, "preloadRewardVideo", mapOf("userId" to "u1")).value)
    assertEquals(true, engine.call(CSJ, "isRewardVideoReady").value)
    val shown = engine.call(CSJ, "showRewardVideo", mapOf("userId" to "u1")).value as Map<*, *>
    assertEquals(true, shown["verify"])
    val transId = shown["transId"] as String
    // The order number starts with the reward slot id. Showing uses up the loaded ad, so readiness
    // turns false.
    assertTrue(transId.startsWith(TosinAdNativePlugin.REWARD_SLOT_ID))
    assertEquals(false, engine.call(CSJ, "isRewardVideoReady").value)
    assertTrue(events.any { (it as Map<*, *>)["event"] == "rewardLoadSuccess" })

    // Without a preload the show loads first, then shows; each show gets its own order number.
    // A preload for another user still loading is replaced, and its load does not show the new ad.
    val preload = Reply()
    // This preload is left pending so that the direct show for u2 replaces it.
    engine.invokeMethod(CSJ, "preloadRewardVideo", mapOf("userId" to "u3"), preload)
    val direct = engine.call(CSJ, "showRewardVideo", mapOf("userId" to "u2")).value as Map<*, *>
    assertEquals(true, direct["verify"])
    assertTrue(direct["transId"] != transId)
  }

  @Test
  fun bannerLoadsOnceLaidOutAtContainerWidth() {
    initAfterConsent()
    val view = engine.createPlatformView(TosinAdNativePlugin.BANNER_PLATFORM_VIEW_TYPE, 1, mapOf("slotId" to TosinAdNativePlugin.ANDROID_BANNER_SLOT_ID)) as ViewGroup
    // The banner loads only after its container is laid out, so the test waits for a child with
    // nonzero width.
    idleUntil { view.childCount > 0 && view.getChildAt(0).width > 0 }
    assertEquals(view.width, view.getChildAt(0).width)
    assertNotNull(text("横幅广告"))
  }

  @Test
  fun feedReportsItsHeightOnceAndPutsCtaAndCloseUnderTheAdLabel() {
    initAfterConsent()
    val view = engine.createPlatformView(TosinAdNativePlugin.NATIVE_FEED_PLATFORM_VIEW_TYPE, 2, mapOf("adKey" to "k1")) as ViewGroup
    val sizes = engine.messages(TosinAdNativePlugin.NATIVE_FEED_SIZE_CHANNEL)
    idleUntil { sizes.isNotEmpty() }
    // A further second lets any repeated size report arrive before the count is checked.
    idle(1000)
    assertEquals(1, sizes.size)
    val size = sizes[0] as Map<*, *>
    assertEquals("k1", size["adKey"])
    // The reported height must exceed a 16:9 area at the view's width, for example above 180 for a
    // width of 320.
    assertTrue((size["height"] as Double) > view.width * 9.0 / 16)

    val label = text("广告")!!
    val cta = text("查看详情")!!
    val close = views().filterIsInstance<ImageView>().single()
    assertTrue(cta.top >= label.bottom)
    assertTrue(close.top >= label.bottom)
    assertTrue(cta.right <= close.left)
    // The close icon must end flush with the right edge of the CTA's parent.
    assertEquals(cta.parent.let { it as View }.width, close.right)
  }

  @Test
  fun feedButtonsInAnotherParentThanTheLabelMoveUnderIt() {
    val act = controller.get()
    fun row(word: String) = FrameLayout(act).apply { addView(TextView(act).apply { text = word }, FrameLayout.LayoutParams(100, 20)) }
    val root = FrameLayout(act)
    // The label row sits at top 100 and the CTA row at 50, so the CTA starts above the label and
    // in a different parent.
    root.addView(row("广告"), FrameLayout.LayoutParams(300, 40).apply { topMargin = 100 })
    root.addView(row("查看详情"), FrameLayout.LayoutParams(300, 40).apply { topMargin = 50 })
    (content as ViewGroup).addView(root, ViewGroup.LayoutParams(300, 300))
    idle()
    NativeFeedAdBottomLayoutHelper.adjust(root)
    idle(1000)
    val (labelAt, ctaAt) = listOf(text("广告")!!, text("查看详情")!!).map { v -> IntArray(2).also { v.getLocationInWindow(it) } }
    // After adjust, the CTA sits at least one label height (20) below the label's top and shares
    // its left edge.
    assertTrue(ctaAt[1] >= labelAt[1] + 20)
    assertEquals(labelAt[0], ctaAt[0])
  }

  @Test
  fun shortVideoStaysHiddenUntilActiveAndSkipStartsTheNextVideo() {
    val events = engine.listen(EVENTS, null)
    assertEquals(true, engine.call(CSJ, "setShortVideoActive", mapOf("active" to false)).value)
    initAfterConsent()
    val view = engine.createPlatformView(TosinAdNativePlugin.PLATFORM_VIEW_TYPE, 3, null)
    idle(500)
    // While inactive, the view stays gone and no videoStart is sent.
    assertEquals(View.GONE, view.visibility)
    assertTrue(events.none { (it as Map<*, *>)["event"] == "videoStart" })

    engine.call(CSJ, "setShortVideoActive", mapOf("active" to true))
    idleUntil { events.count { (it as Map<*, *>)["event"] == "videoStart" } == 1 }
    // The first video reports a duration of 15.
    assertEquals(15, (events.first { (it as Map<*, *>)["event"] == "videoStart" } as Map<*, *>)["duration"])
    assertNotNull(text("短视频 1"))

    assertEquals(true, engine.call(CSJ, "skipToNextShortVideo").value)
    idleUntil { events.count { (it as Map<*, *>)["event"] == "videoStart" } == 2 }
    assertNotNull(text("短视频 2"))

    engine.call(CSJ, "setShortVideoActive", mapOf("active" to false))
    idleUntil { (events.last() as Map<*, *>)["event"] == "videoPause" }
  }

  @Test
  fun shortVideoLoadedWhileDetachedShowsOnReattachAndLeavesWithItsView() {
    val events = engine.listen(EVENTS, null)
    engine.call(CSJ, "setShortVideoActive", mapOf("active" to true))
    val view = engine.createPlatformView(TosinAdNativePlugin.PLATFORM_VIEW_TYPE, 4, null)
    val parent = view.parent as ViewGroup
    parent.removeView(view)
    idle(500)
    parent.addView(view)
    idleUntil { events.any { (it as Map<*, *>)["event"] == "videoStart" } }

    engine.disposePlatformView(4)
    idle()
    // Disposing the view removes its video fragment from the activity.
    assertTrue(controller.get().supportFragmentManager.fragments.none { it is LoadVideo.VideoFragment })
  }

  private companion object {
    const val CSJ = TosinAdNativePlugin.METHOD_CHANNEL
    const val EVENTS = TosinAdNativePlugin.EVENT_CHANNEL
  }
}
