// Working replacement for the AMap search SDK's forward geocode hit (AMap's servers can't be had here).
package com.amap.api.services.geocoder

import com.amap.api.services.core.LatLonPoint

class GeocodeAddress(
  val formatAddress: String?,
  val province: String?,
  val city: String?,
  val district: String?,
  val latLonPoint: LatLonPoint?,
)
