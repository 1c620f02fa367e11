// Stand-in for the Tosin ad SDK's short-video callbacks (an ad service, not rebuilt here).
package com.teltalor.sdk.loadAd.video

import androidx.fragment.app.Fragment
import com.teltalor.sdk.loadAd.model.VideoData

interface VideoListener {
  fun loadVideoSuccess(fragment: Fragment)

  fun loadVideoError(message: String)

  fun onVideoPlayStart(videoData: VideoData)

  fun onVideoPlayPaused(videoData: VideoData)

  fun onVideoPlayResume(videoData: VideoData)

  fun onVideoPlayCompleted(videoData: VideoData)

  fun onVideoPlayError(videoData: VideoData, message: String)

  fun onPageLeave()
}
