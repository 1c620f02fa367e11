/*
 * Tests the upgrade plugin's channel. openUrl and jumpYingYongBao need a usable link and a browser
 * that can open it. installApk checks the file, asks once for the right to install unknown apps,
 * then hands the APK to the installer through the app's FileProvider. upgrade() wraps engine.call
 * so each case reads as a method and its arguments.
 */
package com.dradabex.hnhm.upgrade

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import com.dradabex.hnhm.Reply
import com.dradabex.hnhm.call
import com.dradabex.hnhm.engine
import com.dradabex.hnhm.idle
import com.dradabex.hnhm.launchApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpgradeNativePluginTest {
  private val controller = launchApp()
  private val activity = controller.get()
  private val engine = controller.engine

  private fun upgrade(method: String, args: Map<String, Any> = emptyMap()) = engine.call(AppUpgradeNativePlugin.CHANNEL, method, args)

  @Test
  fun openUrlNeedsALinkAndABrowserAndTheStoreFallsBackToTheWebPage() {
    // A blank url fails with invalid_url before any browser lookup; a valid one fails with
    // no_browser while nothing can resolve it.
    assertEquals("invalid_url", upgrade("openUrl", mapOf("url" to " ")).errorCode)
    assertEquals("no_browser", upgrade("openUrl", mapOf("url" to "https://example.com")).errorCode)

    val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.browser"; name = "Browser" } }
    // Registering a browsable handler for the store web page lets jumpYingYongBao succeed. It
    // starts a chooser whose EXTRA_INTENT carries that page.
    shadowOf(activity.packageManager).addResolveInfoForIntent(
      Intent(Intent.ACTION_VIEW, Uri.parse("https://a.app.qq.com/o/simple.jsp?pkgname=com.dradabex.hnhm"))
        .addCategory(Intent.CATEGORY_BROWSABLE),
      browser,
    )
    assertEquals(true, upgrade("jumpYingYongBao").value)
    val chooser = shadowOf(activity).nextStartedActivity
    val target = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals("https://a.app.qq.com/o/simple.jsp?pkgname=com.dradabex.hnhm", target.data.toString())
  }

  @Test
  fun installAsksForThePermissionOnceThenInstallsThroughTheFileProvider() {
    val dir = File(upgrade("getDownloadDir").value as String)
    assertTrue(dir.isDirectory)
    val apk = File(dir, "app.apk")
    // A missing file and an empty file both answer missing_apk.
    assertEquals("missing_apk", upgrade("installApk", mapOf("path" to apk.path)).errorCode)
    apk.writeText("")
    assertEquals("missing_apk", upgrade("installApk", mapOf("path" to apk.path)).errorCode)
    apk.writeText("apk")

    shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
    val pending = Reply()
    // invokeMethod with its own Reply lets the test see that no answer comes while the settings
    // screen is open.
    engine.invokeMethod(AppUpgradeNativePlugin.CHANNEL, "installApk", mapOf("path" to apk.path), pending)
    idle()
    assertFalse(pending.done)
    val settings = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
    // A second install while the first one waits is refused with busy.
    assertEquals("busy", upgrade("installApk", mapOf("path" to apk.path)).errorCode)

    shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
    // Granting the permission and returning RESULT_OK completes the waiting call with true and
    // starts the install view.
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
    idle()
    assertEquals(true, pending.value)
    val install = shadowOf(activity).nextStartedActivity
    assertEquals("content://com.dradabex.hnhm.fileprovider/download/app.apk", install.data.toString())
    assertEquals("application/vnd.android.package-archive", install.type)
  }
}
