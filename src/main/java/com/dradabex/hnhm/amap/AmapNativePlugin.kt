/*
 * Bridges a Flutter method channel to the AMap Android search SDK and to an external map app. Dart
 * calls arrive in onMethodCall, which dispatches by method name to reverse geocoding, forward
 * geocoding, nearby-POI, POI search or navigation handlers. Engine attachment supplies the
 * application context and the channel, and activity attachment supplies the Activity that
 * navigation needs to start an intent. initSdk writes the key and privacy flags to the SDK's
 * global ServiceSettings, which are then in place for every GeocodeSearch or PoiSearch created
 * afterwards. Search handlers reply from asynchronous SDK listeners and report failure as null or
 * an empty list, not as a channel error.
 */
package com.dradabex.hnhm.amap

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.core.ServiceSettings
import com.amap.api.services.geocoder.GeocodeQuery
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 高德地图 Android 原生 SDK — 方法通道。
 *
 * 主要功能：
 *  1. POI 搜索  → searchPoiKeyword / searchPoiAround
 *  2. 逆地理编码 → reverseGeocode   （GCJ-02 → 高德 POI 行政区 + 街道）
 *  3. 导航跳转  → openNavigation    （唤起高德地图 App）
 *
 * 使用方式（Dart）:
 * ```dart
 * const channel = MethodChannel('com.dradabex.hnhm/amap_native');
 * final pois = await channel.invokeMethod<List>('searchPoiKeyword', {
 *   'keyword': '张三', 'pageSize': 15,
 * });
 * ```
 */
class AmapNativePlugin :
    FlutterPlugin,
    MethodChannel.MethodCallHandler,
    ActivityAware {

    /**
     * Created in onAttachedToEngine; onDetachedFromEngine reads it, so a detach without a prior
     * attach would throw UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    /**
     * Null before attachment and after detachment; while it is null, onMethodCall rejects every
     * call with NO_CONTEXT.
     */
    private var applicationContext: Context? = null
    /**
     * Only openNavigation reads this; it is null between a configuration-change detach and the
     * reattach, and navigation requested in that window replies false.
     */
    private var activity: Activity? = null
    /** Dart 侧 initSdk 传入的 key */
    private var androidKey: String = ""

    companion object {
        /**
         * Must equal the name Dart passes to MethodChannel, or calls never reach this handler.
         */
        const val CHANNEL = "com.dradabex.hnhm/amap_native"
    }

    // ── FlutterPlugin 生命周期 ─────────────────────────────────────────

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Unregistering stops the messenger from delivering further calls to this instance once
        // the context is gone.
        channel.setMethodCallHandler(null)
        applicationContext = null
    }

    // ── ActivityAware ─────────────────────────────────────────────────

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    // ── MethodChannel.MethodCallHandler ──────────────────────────────

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The context check runs before dispatch, so even openNavigation, which does not use ctx,
        // gets NO_CONTEXT after engine detachment.
        val ctx = applicationContext ?: run {
            result.error("NO_CONTEXT", "Application context unavailable", null)
            return
        }
        when (call.method) {
            "initSdk" -> {
                // A missing key becomes "", and initPrivacy then leaves any previously set apiKey
                // in place.
                androidKey = call.argument<String>("androidKey") ?: ""
                initPrivacy(ctx, androidKey)
                // Replies true even when initPrivacy swallowed an exception.
                result.success(true)
            }
            "searchPoiKeyword" -> searchPoiKeyword(ctx, call, result)
            "searchPoiAround" -> searchPoiAround(ctx, call, result)
            "nearbyPoisFromRegeocode" -> nearbyPoisFromRegeocode(ctx, call, result)
            "reverseGeocode" -> reverseGeocode(ctx, call, result)
            "geocodeAddress" -> geocodeAddress(ctx, call, result)
            "openNavigation" -> openNavigation(call, result)
            else -> result.notImplemented()
        }
    }

    // ── 隐私合规 + key 设置 ───────────────────────────────────────────

    private fun initPrivacy(ctx: Context, key: String) {
        try {
            // Both privacy flags are set to shown and agreed on every initSdk call, before the key
            // is applied.
            ServiceSettings.updatePrivacyShow(ctx, true, true)
            ServiceSettings.updatePrivacyAgree(ctx, true)
            if (key.isNotBlank()) {
                // A blank key such as "  " skips this assignment.
                ServiceSettings.getInstance().apiKey = key
            }
        } catch (_: Throwable) {}
    }

    // ── GCJ-02 逆地理编码 ─────────────────────────────────────────────

    private fun reverseGeocode(ctx: Context, call: MethodCall, result: MethodChannel.Result) {
        // Missing coordinates default to 0.0, which the check below treats as no location.
        val rawLat = call.argument<Double>("latitude") ?: 0.0
        val rawLng = call.argument<Double>("longitude") ?: 0.0

        // Only the exact pair (0.0, 0.0) or a NaN/infinite value is rejected without contacting
        // the SDK; (0.0, 114.3) still goes ahead.
        if (!rawLat.isFinite() || !rawLng.isFinite() || (rawLat == 0.0 && rawLng == 0.0)) {
            result.success(null)
            return
        }

        try {
            val geocodeSearch = GeocodeSearch(ctx)
            geocodeSearch.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
                override fun onRegeocodeSearched(res: RegeocodeResult?, rCode: Int) {
                    // Any code other than 1000, or a null result, replies null; this handler never
                    // reports a channel error.
                    if (rCode != 1000 || res == null) {
                        result.success(null); return
                    }
                    val addr = res.regeocodeAddress
                        ?: run { result.success(null); return }
                    // Only the first POI's title is used; an empty or null list gives poiName "".
                    val poi = addr.pois?.firstOrNull()
                    // city falls back to province when the SDK leaves it null, e.g. city null and
                    // province "P" gives "P"; other null fields become "".
                    result.success(
                        mapOf(
                            "displayAddress" to (addr.formatAddress ?: ""),
                            "poiName" to (poi?.title ?: ""),
                            "province" to (addr.province ?: ""),
                            "city" to (addr.city ?: addr.province ?: ""),
                            "district" to (addr.district ?: "")
                        )
                    )
                }

                override fun onGeocodeSearched(res: GeocodeResult?, rCode: Int) {
                    // Only a reverse query is issued here, so this callback just guarantees a null
                    // reply if it is ever invoked.
                    result.success(null)
                }
            })
            val latLng = LatLonPoint(rawLat, rawLng)
            // The 200 radius is passed to RegeocodeQuery; the reply comes later through the
            // listener, and the catch covers only the synchronous setup.
            geocodeSearch.getFromLocationAsyn(
                RegeocodeQuery(latLng, 200f, "autonavi")
            )
        } catch (_: Throwable) {
            result.success(null)
        }
    }

    // ── 地址正向地理编码（结构化地址 → 坐标）────────────────────────

    private fun geocodeAddress(ctx: Context, call: MethodCall, result: MethodChannel.Result) {
        val address = call.argument<String>("address") ?: ""
        val city = call.argument<String>("city") ?: ""
        // A blank address replies null with no query; a blank city is passed through as "".
        if (address.isBlank()) {
            result.success(null)
            return
        }
        try {
            val geocodeSearch = GeocodeSearch(ctx)
            geocodeSearch.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
                override fun onGeocodeSearched(res: GeocodeResult?, rCode: Int) {
                    if (rCode != 1000 || res == null) {
                        result.success(null)
                        return
                    }
                    val first = res.geocodeAddressList?.firstOrNull()
                    if (first == null) {
                        result.success(null)
                        return
                    }
                    // A missing point yields 0.0, 0.0, which the check below rejects like
                    // reverseGeocode does.
                    val pt = first.latLonPoint
                    val lat = pt?.latitude ?: 0.0
                    val lng = pt?.longitude ?: 0.0
                    if (!lat.isFinite() || !lng.isFinite() || (lat == 0.0 && lng == 0.0)) {
                        result.success(null)
                        return
                    }
                    // Uses the same keys as poiToMap so Dart can read both alike; id and distance
                    // are empty, name echoes the input address, and location is "lng,lat" with
                    // longitude first.
                    result.success(
                        mapOf(
                            "id" to "",
                            "name" to address,
                            "address" to (first.formatAddress ?: address),
                            "latitude" to lat,
                            "longitude" to lng,
                            "province" to (first.province ?: ""),
                            "city" to (first.city ?: ""),
                            "district" to (first.district ?: ""),
                            "distance" to "",
                            "location" to "$lng,$lat",
                        )
                    )
                }

                // No reply here; this method issues only a forward query, so onGeocodeSearched is
                // the path that answers.
                override fun onRegeocodeSearched(res: RegeocodeResult?, rCode: Int) = Unit
            })
            geocodeSearch.getFromLocationNameAsyn(GeocodeQuery(address, city))
        } catch (_: Throwable) {
            result.success(null)
        }
    }

    // ── 逆地理附近 POI ────────────────────────────────────────────────

    private fun nearbyPoisFromRegeocode(ctx: Context, call: MethodCall, result: MethodChannel.Result) {
        val rawLat = call.argument<Double>("latitude") ?: 0.0
        val rawLng = call.argument<Double>("longitude") ?: 0.0

        // Unlike reverseGeocode, invalid input replies an empty list rather than null.
        if (!rawLat.isFinite() || !rawLng.isFinite() || (rawLat == 0.0 && rawLng == 0.0)) {
            result.success(emptyList<Map<String, Any>>())
            return
        }

        try {
            val geocodeSearch = GeocodeSearch(ctx)
            geocodeSearch.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
                override fun onRegeocodeSearched(res: RegeocodeResult?, rCode: Int) {
                    if (rCode != 1000 || res == null) {
                        result.success(emptyList<Map<String, Any>>())
                        return
                    }
                    val addr = res.regeocodeAddress
                    if (addr == null) {
                        result.success(emptyList<Map<String, Any>>())
                        return
                    }
                    // A null POI list from the SDK becomes an empty list reply.
                    val poiList = addr.pois ?: emptyList()
                    // Each entry copies province, city and district from the enclosing address,
                    // not from the POI; a missing point gives 0.0 coordinates and location
                    // "0.0,0.0".
                    val out = poiList.map { poi ->
                        val pt = poi.latLonPoint
                        mapOf(
                            "id" to (poi.poiId ?: ""),
                            "name" to (poi.title ?: ""),
                            "address" to (poi.snippet ?: ""),
                            "latitude" to (pt?.latitude ?: 0.0),
                            "longitude" to (pt?.longitude ?: 0.0),
                            "province" to (addr.province ?: ""),
                            "city" to (addr.city ?: ""),
                            "district" to (addr.district ?: ""),
                            "distance" to "",
                            "location" to "${pt?.longitude ?: 0.0},${pt?.latitude ?: 0.0}",
                        )
                    }
                    result.success(out)
                }

                override fun onGeocodeSearched(res: GeocodeResult?, rCode: Int) {
                    result.success(emptyList<Map<String, Any>>())
                }
            })
            // Searches a 1000 radius, wider than the 200 used by reverseGeocode.
            geocodeSearch.getFromLocationAsyn(
                RegeocodeQuery(LatLonPoint(rawLat, rawLng), 1000f, "autonavi")
            )
        } catch (_: Throwable) {
            result.success(emptyList<Map<String, Any>>())
        }
    }

    // ── POI 文本搜索 ──────────────────────────────────────────────────

    private fun searchPoiKeyword(ctx: Context, call: MethodCall, result: MethodChannel.Result) {
        val keyword = call.argument<String>("keyword") ?: ""
        // The "region" argument becomes the city filter, and a non-blank value turns on the city
        // limit in runPoiSearch.
        val city = call.argument<String>("region") ?: ""
        val pageSize = call.argument<Int>("pageSize") ?: 15

        // A blank keyword is rejected here because this call has no center, so the type-code
        // branch in runPoiSearch could not apply.
        if (keyword.isBlank()) {
            result.success(emptyList<Map<String, Any>>())
            return
        }
        // The 3000 radius is unused: runPoiSearch sets a bound only when both center coordinates
        // are present.
        runPoiSearch(ctx, keyword, city, null, null, 3000, pageSize, result)
    }

    // ── POI 周边搜索 ──────────────────────────────────────────────────

    private fun searchPoiAround(ctx: Context, call: MethodCall, result: MethodChannel.Result) {
        // Without coordinates, such as before a location fix, there is no center to search
        // around.
        val lat = call.argument<Double>("latitude")
        val lng = call.argument<Double>("longitude")
        val keyword = call.argument<String>("keyword") ?: ""
        // Defaults to 3000 and is later clamped to 100..50000.
        val radius = call.argument<Int>("radius") ?: 3000
        val pageSize = call.argument<Int>("pageSize") ?: 15

        // The empty city disables the city limit; a blank keyword is allowed here and leads to the
        // type-code search when the center is valid.
        runPoiSearch(ctx, keyword, "", lat, lng, radius, pageSize, result)
    }

    // ── 核心 POI 搜索逻辑 ────────────────────────────────────────────

    private fun runPoiSearch(
        ctx: Context,
        keyword: String,
        city: String,
        centerLat: Double?,
        centerLng: Double?,
        radius: Int,
        pageSize: Int,
        result: MethodChannel.Result,
    ) {
        try {
            // A center counts only when both values are non-null and finite; unlike the geocoding
            // handlers, (0.0, 0.0) is accepted.
            val canDoCenter =
                centerLat != null &&
                    centerLng != null &&
                    centerLat.isFinite() &&
                    centerLng.isFinite()
            val isKeywordEmpty = keyword.isBlank()

            // 关键词为空且有中心点 → 用周边类型码做类型搜索
            val queryType = if (isKeywordEmpty && canDoCenter) {
                "050000|070000|120000"
            } else {
                ""
            }

            // With a blank keyword the query relies on queryType alone; with a keyword, queryType
            // is "".
            val poiQuery = PoiSearch.Query(keyword, queryType, city).apply {
                // Page size is clamped, e.g. 40 becomes 25 and 0 becomes 1; only page 1 is ever
                // requested.
                setPageSize(pageSize.coerceIn(1, 25))
                setPageNum(1)
                // A city restricts results only when one was given.
                setCityLimit(city.isNotBlank())
            }

            val poiSearch = PoiSearch(ctx, poiQuery)

            if (canDoCenter) {
                // The non-null assertions hold because canDoCenter required both values to be
                // non-null.
                val center = LatLonPoint(centerLat!!, centerLng!!)
                // The radius is clamped, e.g. 20 becomes 100 and 80000 becomes 50000.
                poiSearch.bound = PoiSearch.SearchBound(center, radius.coerceIn(100, 50000))
            }

            poiSearch.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
                override fun onPoiSearched(poiResult: PoiResult?, rCode: Int) {
                    // Any code other than 1000 or a null result replies an empty list, matching
                    // the other search failures.
                    if (rCode != 1000 || poiResult == null) {
                        result.success(emptyList<Map<String, Any>>())
                        return
                    }
                    val pois = poiResult.pois ?: emptyList()
                    // Each item is converted through poiToMap, keeping SDK order.
                    result.success(pois.map(::poiToMap))
                }

                // Leaves the result unanswered; the reply for this plugin comes only from
                // onPoiSearched.
                override fun onPoiItemSearched(item: PoiItem?, rCode: Int) {
                    // POI 详情回调（本插件暂不使用）
                }
            })
            // Asynchronous; the catch below covers only query construction and this call, not the
            // listener.
            poiSearch.searchPOIAsyn()
        } catch (_: Throwable) {
            result.success(emptyList<Map<String, Any>>())
        }
    }

    // ── PoiItem → Map ─────────────────────────────────────────────────

    private fun poiToMap(poi: PoiItem): Map<String, Any> {
        // A missing point yields 0.0 for both coordinates; e.g. lat 30.5 and lng 114.3 give
        // location "114.3,30.5", longitude first.
        val pt = poi.latLonPoint
        val lat = pt?.latitude ?: 0.0
        val lng = pt?.longitude ?: 0.0
        return mapOf(
            "id" to (poi.poiId ?: ""),
            "name" to (poi.title ?: ""),
            "address" to (poi.snippet ?: ""),
            "latitude" to lat,
            "longitude" to lng,
            "province" to (poi.provinceName ?: ""),
            "city" to (poi.cityName ?: ""),
            "district" to (poi.adName ?: ""),
            "distance" to poi.distance.toString(),
            "location" to "$lng,$lat",
        )
    }

    // ── 导航跳转（唤起高德地图 App）──────────────────────────────────

    private fun openNavigation(call: MethodCall, result: MethodChannel.Result) {
        // Starting another app needs an Activity, so its absence replies false instead of an
        // error.
        val currentActivity = activity ?: run {
            result.success(false)
            return
        }
        val lat = call.argument<Double>("latitude") ?: 0.0
        val lng = call.argument<Double>("longitude") ?: 0.0
        // Without a name, the fixed default label is used as the destination name.
        val name = call.argument<String>("name") ?: "目的地"

        try {
            // 唤起高德地图 App
            val amapUri = Uri.parse(
                "androidamap://route?sourceApplication=hmsh&dlat=$lat&dlon=$lng&dname=" +
                    java.net.URLEncoder.encode(name, "UTF-8") +
                    "&dev=0&t=0"
            )
            // setPackage limits the intent to that one app; if it is not installed, startActivity
            // throws ActivityNotFoundException and the catch replies false.
            val intent = Intent(Intent.ACTION_VIEW, amapUri).apply {
                setPackage("com.autonavi.minimap")
            }
            currentActivity.startActivity(intent)
            // true only means the intent was started, not that a route was found.
            result.success(true)
        } catch (_: Throwable) {
            result.success(false)
        }
    }
}
