// Working replacement for the AMap search SDK's forward geocode query (AMap's servers can't be had here).
package com.amap.api.services.geocoder

class GeocodeQuery(val locationName: String, val city: String)
