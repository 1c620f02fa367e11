/*
 * Tests the HXSdk singleton's life cycle. init needs a context and a config with a non-empty
 * appId; it records the appId, installs its own uncaught-exception handler and ignores later
 * inits. destroy clears the appId, the listeners and the handler. A failed init reports
 * ERROR_INIT_FAIL to every listener.
 */
package com.welbetia.sdk.api

import com.welbetia.sdk.api.listener.HXOnInitListener
import com.welbetia.sdk.core.ad.AdErrorInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HXSdkTest {
  private val sdk = HXSdk.getInstance()
  private val app = RuntimeEnvironment.getApplication()
  private val failures = mutableListOf<Pair<Int, String>>()
  /**
   * Each init failure is collected as a pair of code and message.
   */
  private val recorder = HXOnInitListener { code, message -> failures += code to message }

  private fun config(appId: String?, exceptionMode: Int = 1) =
    HXConfig().apply {
      this.appId = appId
      this.exceptionMode = exceptionMode
    }

  @Before
  fun startClean() {
    // The SDK is one instance per process.
    sdk.destroy()
  }

  @Test
  fun initThenDestroy() {
    // The handler in place before init must come back after destroy.
    val before = Thread.getDefaultUncaughtExceptionHandler()
    sdk.setOnInitListener(recorder).init(app, config("app-1"))
    assertTrue(sdk.isInit)
    assertFalse(sdk.isInitializing)
    assertEquals("app-1", sdk.appId)
    assertTrue(Thread.getDefaultUncaughtExceptionHandler() !== before)

    sdk.destroy()
    assertEquals("", sdk.appId)
    assertFalse(sdk.isInit)
    assertTrue(sdk.onInitListeners.isEmpty())
    assertTrue(Thread.getDefaultUncaughtExceptionHandler() === before)
    assertTrue(failures.isEmpty())
  }

  @Test
  fun invalidInitTellsEveryListenerEvenPastOneThatThrows() {
    sdk.setOnInitListener { _, _ -> throw IllegalStateException("listener bug") }.setOnInitListener(recorder)
    // A null context, a null config and an empty appId each fail once. The throwing first listener
    // does not stop the recorder from hearing all three.
    sdk.init(null, config("app-1"))
    sdk.init(app, null)
    sdk.init(app, config(""))
    val code = AdErrorInfo.ERROR_INIT_FAIL.code
    assertEquals(listOf(code, code, code), failures.map { it.first })
    assertFalse(sdk.isInitializing)
    assertFalse(sdk.isInit)

    sdk.init(app, config("app-2"))
    assertTrue(sdk.isInit)
    // Once initialised, a new init leaves the appId at app-2.
    sdk.init(app, config("app-3"))
    assertEquals("app-2", sdk.appId)
  }

  @Test
  fun exceptionModeKeepsMinusOneAndOneElseZero() {
    // setExceptionMode keeps -1 and 1 and turns any other value into 0; a config's mode follows
    // the same rule at init.
    assertEquals(listOf(0, 0, -1, 1), listOf(2, 0, -1, 1).map { sdk.setExceptionMode(it).exceptionMode })
    sdk.init(app, config("app-1", exceptionMode = 2))
    assertEquals(0, sdk.exceptionMode)
  }

  @Test
  fun destroyBeforeInitKeepsListeners() {
    sdk.setOnInitListener(recorder)
    // Destroy before init keeps the listener, so the failed init with a null appId still reaches
    // the recorder once.
    sdk.destroy()
    sdk.init(app, config(null))
    assertEquals(1, failures.size)
  }
}
