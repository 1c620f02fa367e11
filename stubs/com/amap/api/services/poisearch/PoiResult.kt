// Working replacement for the AMap search SDK's POI result (AMap's servers can't be had here).
package com.amap.api.services.poisearch

import com.amap.api.services.core.PoiItem

class PoiResult(val query: PoiSearch.Query, val pois: ArrayList<PoiItem>?)
