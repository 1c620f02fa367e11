// Stand-in for the Tosin ad SDK's short-video data (an ad service, not rebuilt here); duration is
// in seconds.
package com.teltalor.sdk.loadAd.model

class VideoData(val duration: Int)
