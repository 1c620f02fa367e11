/*
 * Tests the external app launcher channel. isAppInstalled reports whether the package manager
 * knows a package, and openAppByPackage starts a package's launch activity or answers false.
 * dialPhone opens the dialer with a tel: URI and refuses a blank number.
 */
package com.dradabex.hnhm.util

import android.content.Intent
import android.content.pm.PackageInfo
import com.dradabex.hnhm.call
import com.dradabex.hnhm.engine
import com.dradabex.hnhm.launchApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExternalAppLauncherPluginTest {
  private val controller = launchApp()
  private val engine = controller.engine
  private val app = RuntimeEnvironment.getApplication()

  private fun launcher(method: String, args: Map<String, Any>) = engine.call(CHANNEL, method, args).value

  @Test
  fun opensInstalledAppsAndTheDialer() {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.other" })
    assertEquals(true, launcher("isAppInstalled", mapOf("packageName" to "com.example.other")))
    assertEquals(false, launcher("isAppInstalled", mapOf("packageName" to "com.example.missing")))

    // The app's own package has a launch activity, so it opens. This started intent is read from
    // the application, while the dial intent below is read from the activity.
    assertEquals(true, launcher("openAppByPackage", mapOf("packageName" to app.packageName)))
    assertEquals(app.packageName, shadowOf(app).nextStartedActivity.component!!.packageName)
    assertEquals(false, launcher("openAppByPackage", mapOf("packageName" to "com.example.missing")))

    // A blank phone number answers false.
    assertEquals(false, launcher("dialPhone", mapOf("phone" to "  ")))
    assertEquals(true, launcher("dialPhone", mapOf("phone" to "10086")))
    val dial = shadowOf(controller.get()).nextStartedActivity
    assertEquals(Intent.ACTION_DIAL, dial.action)
    assertEquals("tel:10086", dial.data.toString())
  }

  private companion object {
    const val CHANNEL = "com.dradabex.hnhm/external_app_launcher"
  }
}
