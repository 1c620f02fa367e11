// Stand-in for the Tosin ad SDK's request process model (an ad service, not rebuilt here).
package com.teltalor.sdk.loadAd.model

class RequestProcessData
