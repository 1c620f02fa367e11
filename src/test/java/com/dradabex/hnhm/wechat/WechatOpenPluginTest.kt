/*
 * Tests the WeChat plugin. launchMiniProgram checks its arguments before checking whether WeChat
 * can be used, and answers a map of ok and reason. WXEntryActivity creates the shared api when it
 * is missing and closes once WeChat's answer is handed to it.
 */
package com.dradabex.hnhm.wechat

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import com.dradabex.hnhm.call
import com.dradabex.hnhm.engine
import com.dradabex.hnhm.launchApp
import com.dradabex.hnhm.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WechatOpenPluginTest {
  private val engine = launchApp().engine

  @Test
  fun launchMiniProgramChecksArgsThenWechat() {
    assertEquals(false, engine.call(CHANNEL, "isInstalled").value)
    // A blank userName fails with invalid_args, checked while WeChat is still absent.
    assertEquals(
      mapOf("ok" to false, "reason" to "invalid_args"),
      engine.call(CHANNEL, "launchMiniProgram", mapOf("userName" to " ", "path" to "pages/index")).value,
    )
    // WeChat is registered by package only; the SDK's own checks still keep it out.
    shadowOf(RuntimeEnvironment.getApplication().packageManager)
      .installPackage(PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature("0a0b")) })
    val args = mapOf("userName" to "gh_123", "path" to "pages/index", "miniProgramType" to 2L)
    // With valid arguments the failure reason turns to not_installed.
    assertEquals(mapOf("ok" to false, "reason" to "not_installed"), engine.call(CHANNEL, "launchMiniProgram", args).value)
  }

  @Test
  fun entryActivityClosesOnWechatsAnswer() {
    // A process started for WeChat's answer has no shared api yet; the entry activity makes it.
    val wxApi = WechatOpenPlugin::class.java.getDeclaredField("wxApi").apply { isAccessible = true }
    // wxApi is a static field, so it is read and written with a null receiver; clearing it mimics
    // a fresh process.
    wxApi.set(null, null)
    val activity = Robolectric.buildActivity(WXEntryActivity::class.java, Intent()).setup().get()
    assertNotNull(wxApi.get(null))
    // Handing over a response finishes the activity.
    activity.onResp(WXLaunchMiniProgram.Resp())
    assertTrue(activity.isFinishing)
  }

  private companion object {
    const val CHANNEL = "com.dradabex.hnhm/wechat_open"
  }
}
