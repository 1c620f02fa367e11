// Working replacement for the AMap search SDK's point (AMap's servers can't be had here).
package com.amap.api.services.core

class LatLonPoint(val latitude: Double, val longitude: Double)
