// Working replacement for the AMap search SDK's POI (AMap's servers can't be had here); distance
// is in metres from the search centre, -1 when the search had none.
package com.amap.api.services.core

class PoiItem(
  val poiId: String?,
  val latLonPoint: LatLonPoint?,
  val title: String?,
  val snippet: String?,
) {
  var provinceName: String? = null
  var cityName: String? = null
  var adName: String? = null
  var typeCode: String? = null
  var distance: Int = -1
}
