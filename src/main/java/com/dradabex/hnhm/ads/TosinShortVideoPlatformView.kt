/*
 * Hosts a short-video feed inside a Flutter platform view: a black, full-size FrameLayout whose id
 * lets the host FragmentActivity's fragment manager place the Fragment returned by LoadVideo.
 * Loading starts once the container is attached and the tab is active, and the load callbacks
 * forward playback changes to TosinAdNativePlugin.emitVideoEvent as event maps. setTabActive and
 * skipToNext drive visibility and the fragment's max lifecycle, RESUMED when shown and CREATED
 * when hidden. A delayed runnable on the container emits a fallback videoEnd after the reported
 * duration, and the companion field current points at the newest view until that view is disposed.
 */
package com.dradabex.hnhm.ads

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.dradabex.hnhm.ads.TosinAdNativePlugin.Companion.TAG
import com.teltalor.sdk.loadAd.model.VideoData
import com.teltalor.sdk.loadAd.video.LoadVideo
import com.teltalor.sdk.loadAd.video.VideoListener
import com.teltalor.sdk.loadAd.video.config.VideoConfig
import io.flutter.plugin.platform.PlatformView

/**
 * 短视频 PlatformView —— 全屏容器内嵌 Tosin LoadVideo Fragment。
 */
internal class TosinShortVideoPlatformView(
    private val context: Context,
    viewId: Int,
    private val activityProvider: () -> Activity?,
) : PlatformView {
  /**
   * Starts from TosinAdNativePlugin.pendingShortVideoTabActive in init, and decides whether
   * loading runs, whether the fragment is shown and which playback events are emitted.
   */
  private var isTabActive = true
  private val container: FrameLayout
  private var contentFragment: Fragment? = null
  /**
   * The pending fallback videoEnd posted on the container, kept so cancelAutoFinish can remove it
   * before it fires.
   */
  private var autoFinishRunnable: Runnable? = null
  private var loadVideo: LoadVideo? = null
  /**
   * True from the moment a load is issued until a load error or a skipped commit clears it, so
   * attach, tab activation and the posted check cannot start a second LoadVideo.
   */
  private var loadStarted = false

  init {
    container = FrameLayout(context).apply {
      layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      )
      setBackgroundColor(Color.BLACK)
      // A generated id is needed because the fragment transaction targets the container by id.
      id = View.generateViewId()
      clipChildren = true
      clipToPadding = true
    }
    // Each new instance replaces the previous one here, and dispose clears it only if it still
    // points at this instance.
    current = this
    // Reads the tab state saved by setTabActive, so a view recreated while its tab is hidden
    // starts hidden and does not load.
    isTabActive = TosinAdNativePlugin.pendingShortVideoTabActive
    if (!isTabActive) {
      container.visibility = View.GONE
    }
    Log.i(TAG, "短视频 PlatformView 创建 viewId=$viewId tabActive=$isTabActive")
    // Attaching can happen after init, so loading is tried again on attach, because
    // startLoadIfNeeded returns early while the container is detached.
    container.addOnAttachStateChangeListener(
      object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
          if (isTabActive) {
            startLoadIfNeeded()
          }
        }

        override fun onViewDetachedFromWindow(v: View) {
        }
      },
    )
    // Also tries once on the next frame, which covers a container already attached by then;
    // loadStarted stops the two triggers from loading twice.
    container.post {
      if (isTabActive) {
        startLoadIfNeeded()
      }
    }
  }

  /**
   * Prefers the activity from activityProvider, then unwraps the view's context through its
   * ContextWrapper layers; null from both blocks loading and every fragment change.
   */
  private fun resolveHostActivity(): FragmentActivity? {
    val activity = activityProvider()
    if (activity is FragmentActivity) {
      return activity
    }
    var ctx: Context? = context
    while (ctx is ContextWrapper) {
      if (ctx is FragmentActivity) {
        return ctx
      }
      ctx = ctx.baseContext
    }
    return null
  }

  /**
   * Does nothing while a load is under way or done. loadStarted is reset on a load error, or when
   * the loaded fragment had no place to go, so a later attach or tab activation retries.
   */
  private fun startLoadIfNeeded() {
    if (loadStarted) {
      return
    }
    val hostActivity = resolveHostActivity()
    if (hostActivity == null) {
      Log.e(TAG, "短视频 失败：需要 FragmentActivity（请确认 MainActivity extends FlutterFragmentActivity）")
      return
    }
    if (!container.isAttachedToWindow) {
      Log.i(TAG, "短视频 容器尚未 attach，等待挂载")
      return
    }

    // Set before the asynchronous call so a second trigger arriving before the callback returns at
    // once.
    loadStarted = true
    Log.i(
      TAG,
      "短视频 发起 loadVideo slotId=${TosinAdNativePlugin.SHORT_VIDEO_SLOT_ID} host=${hostActivity.javaClass.simpleName}",
    )
    val config = VideoConfig.Builder().codeId(TosinAdNativePlugin.SHORT_VIDEO_SLOT_ID).build()
    val video = LoadVideo(hostActivity, config)
    loadVideo = video
    video.loadVideo(
      object : VideoListener {
        override fun loadVideoSuccess(fragment: Fragment) {
          Log.i(TAG, "短视频 loadVideo 成功，commit Fragment")
          contentFragment = fragment
          // Stored before the checks; if the commit is skipped the fragment is never added, so
          // applyFragmentPlaybackState and dispose leave it alone.
          if (
            !hostActivity.isFinishing &&
            container.isAttachedToWindow
          ) {
            // If the tab was switched away during loading, the fragment is committed hidden and
            // capped at CREATED, so it does not reach RESUMED and play.
            val maxState =
              if (isTabActive) {
                Lifecycle.State.RESUMED
              } else {
                Lifecycle.State.CREATED
              }
            val transaction =
              hostActivity.supportFragmentManager
                .beginTransaction()
                .replace(container.id, fragment)
                .setMaxLifecycle(fragment, maxState)
            if (!isTabActive) {
              transaction.hide(fragment)
            }
            // The state-loss variant lets this asynchronous callback commit even after the
            // activity has saved its state.
            transaction.commitAllowingStateLoss()
            if (!isTabActive) {
              container.visibility = View.GONE
              Log.i(TAG, "短视频 加载完成但 Tab 已切走，保持暂停")
            } else {
              container.visibility = View.VISIBLE
            }
          } else {
            Log.e(TAG, "短视频 Fragment 提交失败：Activity/容器不可用")
            // Lets the next attach or tab activation load again.
            loadStarted = false
          }
        }

        override fun loadVideoError(message: String) {
          Log.e(TAG, "短视频 loadVideo 失败 message=$message")
          loadStarted = false
        }

        // Playback can start in a hidden tab; the fragment is then pushed back to CREATED and
        // Flutter gets videoPause instead of videoStart.
        override fun onVideoPlayStart(videoData: VideoData) {
          val durationSeconds = resolveDurationSeconds(videoData)
          Log.i(TAG, "短视频 播放开始 duration=$durationSeconds tabActive=$isTabActive")
          if (!isTabActive) {
            applyFragmentPlaybackState(active = false)
            cancelAutoFinish()
            TosinAdNativePlugin.emitVideoEvent(mapOf("event" to "videoPause"))
            return
          }
          TosinAdNativePlugin.emitVideoEvent(
            mapOf(
              "event" to "videoStart",
              "duration" to durationSeconds,
              "finished" to false,
            ),
          )
          // 按 duration 兜底发送 videoEnd
          scheduleAutoFinish(durationSeconds)
        }

        override fun onVideoPlayPaused(videoData: VideoData) {
          Log.i(TAG, "短视频 播放暂停")
          TosinAdNativePlugin.emitVideoEvent(mapOf("event" to "videoPause"))
          cancelAutoFinish()
        }

        override fun onVideoPlayResume(videoData: VideoData) {
          Log.i(TAG, "短视频 播放恢复 tabActive=$isTabActive")
          if (!isTabActive) {
            applyFragmentPlaybackState(active = false)
            cancelAutoFinish()
            return
          }
          TosinAdNativePlugin.emitVideoEvent(mapOf("event" to "videoResume"))
          // The timer restarts with the full duration, not the time left: a 30 s clip resumed at
          // 20 s gets its fallback videoEnd 30 s after the resume unless completion cancels it
          // first.
          scheduleAutoFinish(resolveDurationSeconds(videoData))
        }

        // The timer is cancelled first so the real completion and the fallback do not both emit
        // videoEnd.
        override fun onVideoPlayCompleted(videoData: VideoData) {
          Log.i(TAG, "短视频 播放完成")
          cancelAutoFinish()
          TosinAdNativePlugin.emitVideoEvent(
            mapOf(
              "event" to "videoEnd",
              "finished" to true,
            ),
          )
        }

        override fun onVideoPlayError(videoData: VideoData, message: String) {
          cancelAutoFinish()
          Log.e(TAG, "短视频 播放失败 message=$message")
        }

        override fun onPageLeave() {
          Log.i(TAG, "短视频 页面离开")
        }
      },
    )
  }

  fun setTabActive(active: Boolean) {
    isTabActive = active
    // Also saved in the plugin, so a view created later picks up the same state in init.
    TosinAdNativePlugin.pendingShortVideoTabActive = active
    container.visibility = if (active) View.VISIBLE else View.GONE
    container.isEnabled = active
    Log.i(TAG, "短视频 Tab active=$active")
    if (!active) {
      cancelAutoFinish()
      // Pausing runs now, again on the next frame and again 120 ms later; each later pass first
      // checks that the tab is still inactive, so a quick reactivation is not undone.
      applyFragmentPlaybackState(active = false)
      container.post {
        if (!isTabActive) {
          applyFragmentPlaybackState(active = false)
        }
      }
      container.postDelayed({
        if (!isTabActive) {
          applyFragmentPlaybackState(active = false)
        }
      }, 120)
      return
    }
    // While detached, activation only records the state, and the attach listener starts loading
    // later.
    if (container.isAttachedToWindow) {
      startLoadIfNeeded()
      // Resume is posted to the next frame and skipped if the tab went inactive in between.
      container.post {
        if (isTabActive) {
          applyFragmentPlaybackState(active = true)
          Log.i(TAG, "短视频 Tab 可见，请求恢复播放")
        }
      }
    }
  }

  /**
   * Shows and resumes the feed, then 280 ms later sends a synthetic upward swipe to the fragment's
   * view, or to the container if no fragment view exists, to move the feed on.
   */
  fun skipToNext() {
    Log.i(TAG, "短视频 skipToNext")
    if (!isTabActive) {
      setTabActive(true)
    } else {
      container.visibility = View.VISIBLE
      applyFragmentPlaybackState(active = true)
    }
    container.postDelayed({
      if (!isTabActive) {
        return@postDelayed
      }
      val target = contentFragment?.view ?: container
      // A target that is not shown or is under 50 px in either dimension counts as not laid out
      // yet, so the swipe is dropped and only a resume is requested.
      if (!target.isShown || target.width < 50 || target.height < 50) {
        Log.w(TAG, "短视频 skip 跳过：视图未可见 w=${target.width} h=${target.height}")
        applyFragmentPlaybackState(active = true)
        return@postDelayed
      }
      dispatchSwipeUp(target)
      Log.i(TAG, "短视频 已模拟上滑切下一条")
    }, 280)
  }

  /** 在第三方短视频容器上模拟纵向上滑，切下一条视频。 */
  private fun dispatchSwipeUp(target: View) {
    // Coercion keeps the coordinates positive for a zero-sized view.
    val w = target.width.toFloat().coerceAtLeast(1f)
    val h = target.height.toFloat().coerceAtLeast(2f)
    val x = w / 2f
    // The swipe runs from 78% to 22% of the height: with h = 1000, startY is 780 and endY is 220.
    val startY = h * 0.78f
    val endY = h * 0.22f
    val downTime = SystemClock.uptimeMillis()
    target.dispatchTouchEvent(
      MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, startY, 0),
    )
    // Eight moves 16 ms apart rise evenly; with h = 1000 each step climbs 70 px and reaches 220 at
    // 128 ms, and the UP event follows at 180 ms.
    for (i in 1..8) {
      val t = downTime + i * 16
      val my = startY + (endY - startY) * i / 8
      target.dispatchTouchEvent(
        MotionEvent.obtain(downTime, t, MotionEvent.ACTION_MOVE, x, my, 0),
      )
    }
    target.dispatchTouchEvent(
      MotionEvent.obtain(downTime, downTime + 180, MotionEvent.ACTION_UP, x, endY, 0),
    )
  }

  /**
   * Returns silently when there is no fragment, no host activity or the fragment is not added.
   */
  private fun applyFragmentPlaybackState(active: Boolean) {
    val fragment = contentFragment ?: return
    val hostActivity = resolveHostActivity() ?: return
    if (!fragment.isAdded) {
      return
    }
    try {
      val transaction = hostActivity.supportFragmentManager.beginTransaction()
      if (active) {
        transaction.show(fragment).setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
      } else {
        transaction.hide(fragment).setMaxLifecycle(fragment, Lifecycle.State.CREATED)
      }
      // commitNow applies the change synchronously but can throw, for example while the manager is
      // already running transactions; the catch then retries on the next frame.
      transaction.commitNowAllowingStateLoss()
    } catch (e: Exception) {
      Log.e(TAG, "短视频 applyFragmentPlaybackState 失败，改用 post", e)
      container.post {
        if (!fragment.isAdded) {
          return@post
        }
        try {
          val postTx = hostActivity.supportFragmentManager.beginTransaction()
          // The retry reads isTabActive again and drops the change if the tab flipped in between,
          // so an outdated request does not override the newer state.
          val stillActive = active && isTabActive
          if (stillActive) {
            postTx.show(fragment).setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
          } else if (!active && !isTabActive) {
            postTx.hide(fragment).setMaxLifecycle(fragment, Lifecycle.State.CREATED)
          } else {
            return@post
          }
          postTx.commitAllowingStateLoss()
        } catch (e2: Exception) {
          Log.e(TAG, "短视频 applyFragmentPlaybackState post 仍失败", e2)
        }
      }
    }
  }

  /**
   * Looks up a no-argument getDuration by reflection, ignoring case, and reads its result as a
   * Number; a missing method, a non-number, null or an exception gives
   * SHORT_VIDEO_DEFAULT_DURATION, and values below 1 become 1.
   */
  private fun resolveDurationSeconds(videoData: VideoData): Int {
    return try {
      val method = videoData.javaClass.methods.firstOrNull { it.name.equals("getDuration", ignoreCase = true) && it.parameterCount == 0 }
      val durationSeconds = method?.invoke(videoData) as? Number
      durationSeconds?.toInt()?.coerceAtLeast(1) ?: TosinAdNativePlugin.SHORT_VIDEO_DEFAULT_DURATION
    } catch (_: Exception) {
      TosinAdNativePlugin.SHORT_VIDEO_DEFAULT_DURATION
    }
  }

  /**
   * Only one fallback stays pending, since the earlier one is removed first; seconds become
   * milliseconds, so 15 gives a 15000 ms delay.
   */
  private fun scheduleAutoFinish(seconds: Int) {
    cancelAutoFinish()
    val runnable = Runnable {
      TosinAdNativePlugin.emitVideoEvent(
        mapOf(
          "event" to "videoEnd",
          "finished" to true,
        ),
      )
    }
    autoFinishRunnable = runnable
    container.postDelayed(runnable, seconds * 1000L)
  }

  private fun cancelAutoFinish() {
    autoFinishRunnable?.let { container.removeCallbacks(it) }
    autoFinishRunnable = null
  }

  override fun getView(): FrameLayout = container

  override fun dispose() {
    Log.i(TAG, "短视频 PlatformView 销毁")
    if (current === this) {
      current = null
    }
    // The timer is cancelled so no fallback videoEnd fires after disposal.
    cancelAutoFinish()
    // The committed fragment lives in the activity's fragment manager, not in the view, so it is
    // removed there to stop its playback.
    contentFragment?.takeIf { it.isAdded }?.let { fragment ->
      resolveHostActivity()?.supportFragmentManager?.beginTransaction()?.remove(fragment)?.commitAllowingStateLoss()
    }
    contentFragment = null
    // Errors from releasing the loader are swallowed so disposal still goes on to drop the
    // reference.
    try {
      loadVideo?.destory()
    } catch (_: Exception) {
    }
    loadVideo = null
  }

  companion object {
    /**
     * Volatile so a read on another thread sees the latest assignment from init or dispose.
     */
    @JvmStatic
    @Volatile
    var current: TosinShortVideoPlatformView? = null
  }
}
