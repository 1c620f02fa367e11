/*
 * Drives the HTTP proxy plugin's getSystemProxy call and checks the order of its sources. The
 * Settings.Global "http_proxy" value of host:port comes first, then the JVM properties
 * http.proxyHost and http.proxyPort, else null. The answer is a map of host and integer port, and
 * a port that does not parse becomes 8888.
 */
package com.dradabex.hnhm.http

import android.provider.Settings
import com.dradabex.hnhm.call
import com.dradabex.hnhm.engine
import com.dradabex.hnhm.launchApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HttpProxyPluginTest {
  private val engine = launchApp().engine
  private val resolver = RuntimeEnvironment.getApplication().contentResolver

  private fun proxy() = engine.call(HttpProxyPlugin.CHANNEL, "getSystemProxy").value

  @After
  fun clearJvmProxy() {
    // JVM system properties outlive a single test, so they are cleared to keep jvm.example out of
    // later tests.
    System.clearProperty("http.proxyHost")
    System.clearProperty("http.proxyPort")
  }

  @Test
  fun globalSettingThenJvmPropertiesElseNull() {
    assertNull(proxy())
    Settings.Global.putString(resolver, "http_proxy", "proxy.example:3128")
    assertEquals(mapOf("host" to "proxy.example", "port" to 3128), proxy())
    Settings.Global.putString(resolver, "http_proxy", "proxy.example:abc")
    assertEquals(mapOf("host" to "proxy.example", "port" to 8888), proxy())

    System.setProperty("http.proxyHost", "jvm.example")
    System.setProperty("http.proxyPort", "x")
    // A setting with an empty host or an empty port counts as absent, so the JVM host is used; its
    // unparsable port "x" again gives 8888.
    for (none in listOf(":3128", "proxy.example:")) {
      Settings.Global.putString(resolver, "http_proxy", none)
      assertEquals(mapOf("host" to "jvm.example", "port" to 8888), proxy())
    }
  }
}
