// Working replacement for AMap's search service (its servers can't be had here): the places of
// pois.json beside this file, searched by text, city, type code and distance.
package com.amap.api.services.core

import android.os.Handler
import android.os.Looper
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

internal class Place(
  val id: String,
  val name: String,
  val address: String,
  val point: LatLonPoint,
  val province: String,
  val city: String,
  val district: String,
  val typeCode: String,
) {
  fun toPoiItem(distance: Int = -1) =
    PoiItem(id, point, name, address).also {
      it.provinceName = province
      it.cityName = city
      it.adName = district
      it.typeCode = typeCode
      it.distance = distance
    }

  /** Whether the name or the address holds text. */
  fun mentions(text: String) = name.contains(text) || address.contains(text)

  /** "北京" matches "北京市", as a city name is written with or without its suffix. */
  fun inCity(query: String): Boolean {
    val wanted = query.trim().removeSuffix("市")
    return wanted.isEmpty() || city.removeSuffix("市") == wanted || district == query.trim()
  }
}

internal object PoiData {
  const val SUCCESS = 1000
  val mainHandler = Handler(Looper.getMainLooper())

  val places: List<Place> by lazy {
    val text = PoiData::class.java.getResourceAsStream("pois.json")!!.bufferedReader(Charsets.UTF_8).use { it.readText() }
    val array = JSONObject(text).getJSONArray("places")
    List(array.length()) { i ->
      val o = array.getJSONObject(i)
      Place(
        o.getString("id"), o.getString("name"), o.getString("address"),
        LatLonPoint(o.getDouble("lat"), o.getDouble("lng")),
        o.getString("province"), o.getString("city"), o.getString("district"), o.getString("type"),
      )
    }
  }

  /** Great-circle distance in metres. */
  fun distance(a: LatLonPoint, b: LatLonPoint): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(b.latitude - a.latitude)
    val dLng = Math.toRadians(b.longitude - a.longitude)
    val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLng / 2).pow(2)
    return 2 * r * asin(sqrt(h))
  }

  /** Places within radius metres of centre, nearest first, with their distance. */
  fun around(centre: LatLonPoint, radius: Double): List<Pair<Place, Int>> =
    places.map { it to distance(centre, it.point).toInt() }
      .filter { it.second <= radius }
      .sortedBy { it.second }

  /** A type code matches a query code by its category: "050000" names every "05xxxx". */
  fun matchesType(typeCode: String, queryCodes: String): Boolean =
    queryCodes.split('|').map { categoryOf(it.trim()) }.any { it.isNotEmpty() && typeCode.startsWith(it) }

  private fun categoryOf(code: String): String {
    var category = code
    while (category.endsWith("00")) category = category.dropLast(2)
    return category
  }
}
