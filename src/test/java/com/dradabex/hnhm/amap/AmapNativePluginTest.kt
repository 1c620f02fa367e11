/*
 * Runs AmapNativePlugin's channel methods on a launched app. Searches and geocoding must answer
 * empty or null before the SDK is initialized. After that, keyword search, around search, reverse
 * and forward geocoding and navigation are checked against fixed places. The map helper returns
 * only the reply value, and names reduces a result list to its name fields.
 */
package com.dradabex.hnhm.amap

import com.amap.api.services.core.ServiceSettings
import com.dradabex.hnhm.call
import com.dradabex.hnhm.engine
import com.dradabex.hnhm.launchApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AmapNativePluginTest {
  private val controller = launchApp()
  private val engine = controller.engine

  private fun map(method: String, args: Map<String, Any?>) = engine.call(AmapNativePlugin.CHANNEL, method, args).value

  private fun initSdk() = assertEquals(true, map("initSdk", mapOf("androidKey" to "key")))

  @Suppress("UNCHECKED_CAST")
  private fun names(value: Any?) = (value as List<Map<String, Any>>).map { it["name"] }

  @Test
  fun searchesAnswerEmptyBeforeInitSdk() {
    // With privacy agreement withdrawn and no initSdk, keyword search answers an empty list and
    // reverse geocoding answers null.
    ServiceSettings.updatePrivacyAgree(RuntimeEnvironment.getApplication(), false)
    assertEquals(emptyList<Any>(), map("searchPoiKeyword", mapOf("keyword" to "天安门")))
    assertNull(map("reverseGeocode", mapOf("latitude" to 39.908722, "longitude" to 116.397499)))
  }

  @Test
  fun keywordSearchFindsPlacesInTheGivenCityWithClampedPageSize() {
    initSdk()
    assertEquals(listOf("天安门"), names(map("searchPoiKeyword", mapOf("keyword" to "天安门"))))
    // region limits results to that city; a pageSize of 40 is clamped before searching.
    val railway = map("searchPoiKeyword", mapOf("keyword" to "站", "region" to "上海", "pageSize" to 40))
    assertEquals(listOf("上海虹桥站"), names(railway))
    // A pageSize of 0 is raised, so exactly one place comes back.
    assertEquals(1, (map("searchPoiKeyword", mapOf("keyword" to "站", "pageSize" to 0)) as List<*>).size)
    assertEquals(emptyList<Any>(), map("searchPoiKeyword", mapOf("keyword" to "  ")))
  }

  @Test
  fun aroundSearchIsNearestFirstWithinTheClampedRadius() {
    initSdk()
    val yuyuan = mapOf("latitude" to 31.227203, "longitude" to 121.492156)
    // An empty keyword searches food, life-service and business places.
    @Suppress("UNCHECKED_CAST")
    val food = map("searchPoiAround", yuyuan + mapOf("radius" to 1000)) as List<Map<String, Any>>
    assertEquals("南翔馒头店(豫园店)", food.first()["name"])
    // Distances must be non-decreasing, nearest first.
    assertTrue(food.map { it["distance"].toString().toInt() }.zipWithNext().all { (a, b) -> a <= b })
    // A radius under 100 m becomes 100 m, reaching the restaurant about 80 m away.
    assertEquals(listOf("豫园", "南翔馒头店(豫园店)"), names(map("searchPoiAround", yuyuan + mapOf("keyword" to "豫园", "radius" to 10))))
    // A NaN latitude gives an empty list rather than an error.
    assertEquals(emptyList<Any>(), map("searchPoiAround", mapOf("latitude" to Double.NaN, "longitude" to 121.0, "keyword" to "")))
    // Before a location fix there is no center, and the keyword is searched everywhere.
    assertEquals(listOf("豫园", "南翔馒头店(豫园店)"), names(map("searchPoiAround", mapOf("keyword" to "豫园"))))
  }

  @Test
  fun geocodesBothWays() {
    initSdk()
    val tower = mapOf("latitude" to 31.2397, "longitude" to 121.4997)
    @Suppress("UNCHECKED_CAST")
    val address = map("reverseGeocode", tower) as Map<String, Any>
    assertEquals("东方明珠广播电视塔", address["poiName"])
    assertEquals("浦东新区", address["district"])
    assertTrue((address["displayAddress"] as String).startsWith("上海市浦东新区"))
    // Coordinates 0,0 resolve to no address and answer null.
    assertNull(map("reverseGeocode", mapOf("latitude" to 0.0, "longitude" to 0.0)))
    assertEquals(listOf("东方明珠广播电视塔"), names(map("nearbyPoisFromRegeocode", tower)).take(1))

    @Suppress("UNCHECKED_CAST")
    val hit = map("geocodeAddress", mapOf("address" to "雷峰塔", "city" to "杭州")) as Map<String, Any>
    assertEquals(30.231165, hit["latitude"])
    assertEquals("杭州市", hit["city"])
    // The same address in a different city answers null.
    assertNull(map("geocodeAddress", mapOf("address" to "雷峰塔", "city" to "北京")))
  }

  @Test
  fun openNavigationStartsTheMapAppsRoute() {
    val reply = map("openNavigation", mapOf("latitude" to 30.23, "longitude" to 120.14, "name" to "雷峰塔"))
    assertEquals(true, reply)
    val intent = shadowOf(controller.get()).nextStartedActivity
    // The route opens the Amap app by package, with an androidamap route URI carrying the
    // destination coordinates.
    assertEquals("com.autonavi.minimap", intent.`package`)
    assertTrue(intent.data.toString().startsWith("androidamap://route?sourceApplication=hmsh&dlat=30.23&dlon=120.14"))

    // After the first activity is destroyed and the new engine is detached from its activity,
    // openNavigation answers false.
    controller.pause().stop().destroy()
    assertEquals(false, launchApp().also { it.get().flutterEngine.detachFromActivity() }.engine
      .call(AmapNativePlugin.CHANNEL, "openNavigation", mapOf("latitude" to 1.0)).value)
  }
}
