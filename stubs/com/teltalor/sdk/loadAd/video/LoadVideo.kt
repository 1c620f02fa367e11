// Stand-in for the Tosin ad SDK's short-video feed (an ad service, not rebuilt here): a placeholder
// fragment "plays" a video while resumed, pauses when paused, and starts the next video on an
// upward swipe.
package com.teltalor.sdk.loadAd.video

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.teltalor.sdk.loadAd.dpToPx
import com.teltalor.sdk.loadAd.model.VideoData
import com.teltalor.sdk.loadAd.placeholder
import com.teltalor.sdk.loadAd.answerLoad
import com.teltalor.sdk.loadAd.video.config.VideoConfig

class LoadVideo(private val activity: FragmentActivity, private val config: VideoConfig) {
  private var fragment: VideoFragment? = null

  fun loadVideo(listener: VideoListener) {
    answerLoad(config.codeId, { listener.loadVideoError(it.errorMsg) }) {
      val created = VideoFragment()
      created.listener = listener
      fragment = created
      listener.loadVideoSuccess(created)
    }
  }

  fun destory() {
    fragment?.listener = null
    fragment = null
  }

  class VideoFragment : Fragment() {
    internal var listener: VideoListener? = null
    private var index = 0
    private var started = false
    private var label: TextView? = null
    private var downY = 0f

    private val current get() = VideoData(VIDEO_SECONDS)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
      val view = placeholder(requireContext(), Color.rgb(0x26, 0x32, 0x38), videoTitle())
      view.setOnTouchListener { _, event -> onTouch(event) }
      label = view
      return view
    }

    override fun onResume() {
      super.onResume()
      if (started) {
        listener?.onVideoPlayResume(current)
      } else {
        started = true
        listener?.onVideoPlayStart(current)
      }
    }

    override fun onPause() {
      super.onPause()
      listener?.onVideoPlayPaused(current)
    }

    private fun onTouch(event: MotionEvent): Boolean {
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> downY = event.y
        MotionEvent.ACTION_UP ->
          if (downY - event.y > dpToPx(requireContext(), SWIPE_MIN_DP) && isResumed) {
            index += 1
            label?.text = videoTitle()
            listener?.onVideoPlayStart(current)
          }
      }
      return true
    }

    private fun videoTitle() = "短视频 ${index + 1}"
  }

  private companion object {
    const val VIDEO_SECONDS = 15
    const val SWIPE_MIN_DP = 48
  }
}
