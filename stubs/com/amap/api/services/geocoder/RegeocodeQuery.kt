// Working replacement for the AMap search SDK's reverse geocode query (AMap's servers can't be had
// here); radius in metres, latLonType "autonavi" for GCJ-02.
package com.amap.api.services.geocoder

import com.amap.api.services.core.LatLonPoint

class RegeocodeQuery(val point: LatLonPoint, val radius: Float, val latLonType: String)
