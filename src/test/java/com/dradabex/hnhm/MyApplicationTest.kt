/*
 * Checks that a malformed agconnect-services.json makes MyApplication log and skip AGConnect setup
 * instead of failing onCreate. It does this by giving a new MyApplication a base context whose
 * assets come from a small zip built by the test.
 */
package com.dradabex.hnhm

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MyApplicationTest {
  @Test
  fun malformedAgConnectConfigDoesNotStopTheStart() {
    val real = RuntimeEnvironment.getApplication()
    val apk = File(real.cacheDir, "malformed.apk")
    ZipOutputStream(apk.outputStream()).use {
      it.putNextEntry(ZipEntry("assets/agconnect-services.json"))
      it.write("{ not json".toByteArray())
      it.closeEntry()
    }
    val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
    // addAssetPath is called through reflection to load the zip as an asset source.
    AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
    val base = object : ContextWrapper(real) {
      override fun getAssets(): AssetManager = assets
    }
    val app = MyApplication()
    // attachBaseContext is protected, so reflection performs the attach step that must come before
    // onCreate.
    ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
      .apply { isAccessible = true }
      .invoke(app, base)

    app.onCreate()
    // The config was read and refused, and onCreate returned.
    val skipped = ShadowLog.getLogsForTag("MyApplication").single().msg
    // The single log line under the MyApplication tag must name the skip and quote the bad
    // content.
    assertTrue(skipped, skipped.startsWith("AGConnect init skipped") && skipped.contains("{ not json"))
  }
}
