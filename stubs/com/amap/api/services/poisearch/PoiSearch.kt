// Working replacement for the AMap search SDK's POI search (AMap's servers can't be had here): it
// searches the POI data file, asynchronously on the main looper.
package com.amap.api.services.poisearch

import android.content.Context
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiData
import com.amap.api.services.core.PoiItem
import com.amap.api.services.core.ServiceSettings

class PoiSearch(context: Context, private val query: Query) {
  private var listener: OnPoiSearchListener? = null
  var bound: SearchBound? = null

  init {
    ServiceSettings.checkPrivacy()
  }

  fun setOnPoiSearchListener(listener: OnPoiSearchListener?) {
    this.listener = listener
  }

  /**
   * With a bound: the places within its radius, nearest first, matching the keyword or, with no
   * keyword, the query's type codes. Without one: the places whose name or address holds the
   * keyword, in the query's city when city limit is on.
   */
  fun searchPOIAsyn() {
    PoiData.mainHandler.post {
      val keyword = query.keyword.trim()
      val area = bound
      val hits: List<PoiItem> =
        if (area != null) {
          PoiData.around(area.center, area.radius.toDouble())
            .filter { (p, _) ->
              if (keyword.isNotEmpty()) p.mentions(keyword)
              else PoiData.matchesType(p.typeCode, query.category)
            }
            .map { (p, d) -> p.toPoiItem(d) }
        } else if (keyword.isEmpty()) {
          emptyList()
        } else {
          PoiData.places
            .filter { !query.limitToCity || it.inCity(query.city) }
            .filter { it.mentions(keyword) }
            .map { it.toPoiItem() }
        }
      val page = hits.drop((query.page - 1).coerceAtLeast(0) * query.size).take(query.size)
      listener?.onPoiSearched(PoiResult(query, ArrayList(page)), PoiData.SUCCESS)
    }
  }

  class Query(val keyword: String, val category: String, val city: String) {
    internal var size = 20
    internal var page = 1
    internal var limitToCity = false

    fun setPageSize(size: Int) {
      this.size = size
    }

    fun setPageNum(num: Int) {
      page = num
    }

    fun setCityLimit(limit: Boolean) {
      limitToCity = limit
    }
  }

  class SearchBound(val center: LatLonPoint, val radius: Int)

  interface OnPoiSearchListener {
    fun onPoiSearched(poiResult: PoiResult?, rCode: Int)

    fun onPoiItemSearched(item: PoiItem?, rCode: Int)
  }
}
