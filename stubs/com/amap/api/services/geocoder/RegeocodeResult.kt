// Working replacement for the AMap search SDK's reverse geocode result (AMap's servers can't be had here).
package com.amap.api.services.geocoder

class RegeocodeResult(val regeocodeQuery: RegeocodeQuery, val regeocodeAddress: RegeocodeAddress?)
