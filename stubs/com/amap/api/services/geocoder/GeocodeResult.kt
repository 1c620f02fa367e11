// Working replacement for the AMap search SDK's forward geocode result (AMap's servers can't be had here).
package com.amap.api.services.geocoder

class GeocodeResult(val geocodeQuery: GeocodeQuery, val geocodeAddressList: List<GeocodeAddress>?)
