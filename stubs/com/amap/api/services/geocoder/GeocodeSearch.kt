// Working replacement for the AMap search SDK's geocoder (AMap's servers can't be had here): it
// answers from the POI data file, asynchronously on the main looper.
package com.amap.api.services.geocoder

import android.content.Context
import com.amap.api.services.core.PoiData
import com.amap.api.services.core.ServiceSettings

class GeocodeSearch(context: Context) {
  private var listener: OnGeocodeSearchListener? = null

  init {
    ServiceSettings.checkPrivacy()
  }

  fun setOnGeocodeSearchListener(listener: OnGeocodeSearchListener?) {
    this.listener = listener
  }

  /** The nearest place gives the address; the places within the radius are its POIs. */
  fun getFromLocationAsyn(query: RegeocodeQuery) {
    PoiData.mainHandler.post {
      val nearest = PoiData.places.minByOrNull { PoiData.distance(query.point, it.point) }
      val address = nearest?.let { place ->
        RegeocodeAddress(
          formatAddress = place.province + (if (place.city != place.province) place.city else "") + place.district +
            place.address.substringAfter(place.district),
          province = place.province,
          city = place.city,
          district = place.district,
          pois = PoiData.around(query.point, query.radius.toDouble()).map { (p, d) -> p.toPoiItem(d) },
        )
      }
      listener?.onRegeocodeSearched(RegeocodeResult(query, address), PoiData.SUCCESS)
    }
  }

  /** Places whose address or name matches the text, in the query's city when it names one. */
  fun getFromLocationNameAsyn(query: GeocodeQuery) {
    PoiData.mainHandler.post {
      val text = query.locationName.trim()
      val hits = PoiData.places
        .filter { it.inCity(query.city) }
        .filter { text.isNotEmpty() && (it.mentions(text) || text.contains(it.name)) }
        .map { GeocodeAddress(it.address, it.province, it.city, it.district, it.point) }
      listener?.onGeocodeSearched(GeocodeResult(query, hits), PoiData.SUCCESS)
    }
  }

  interface OnGeocodeSearchListener {
    fun onRegeocodeSearched(res: RegeocodeResult?, rCode: Int)

    fun onGeocodeSearched(res: GeocodeResult?, rCode: Int)
  }
}
