// Working replacement for the AMap search SDK's reverse geocode address (AMap's servers can't be had here).
package com.amap.api.services.geocoder

import com.amap.api.services.core.PoiItem

class RegeocodeAddress(
  val formatAddress: String?,
  val province: String?,
  val city: String?,
  val district: String?,
  val pois: List<PoiItem>?,
)
