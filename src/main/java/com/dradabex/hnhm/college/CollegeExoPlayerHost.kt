/*
 * Runs one ExoPlayer for one host id, loads progressive media from a URL or a local file into it,
 * and reports its state to Flutter as event maps through an EventChannel sink, with every delivery
 * posted to the main handler. Position is kept as a high-water mark that seeks reset. A duration
 * counts as trusted only above 5000 ms, and it comes from the caller's hint, from
 * MediaMetadataRetriever or MediaExtractor probes run on background threads, or from timed
 * reprobes. Seeks are confirmed by polling the playhead, with a near-end priming seek and a reload
 * of local files as fallbacks. A seek generation and a side-task generation let delayed callbacks
 * drop themselves once newer work or release has begun, and PlayerView surfaces are bound one at a
 * time and handed off with their position and play state.
 */
package com.dradabex.hnhm.college

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import io.flutter.plugin.common.EventChannel
import java.io.File
import kotlin.math.abs

/** 按 hostId 维护一个 ExoPlayer，并通过 EventChannel 向 Flutter 上报播放事件。 */
@OptIn(UnstableApi::class)
internal class CollegeExoPlayerHost(
  private val context: Context,
  private val hostId: Int,
  private val mainHandler: Handler,
) {
  /**
   * One player instance serves the host for its whole life; each load stops it and swaps in a new
   * media source instead of building another player.
   */
  val player: ExoPlayer = ExoPlayer.Builder(context).build()
  private var eventSink: EventChannel.EventSink? = null
  /**
   * Every view offered through attachPlayerView, kept so that a fallback can take over the surface
   * when the bound view goes away; the set keeps insertion order.
   */
  private val registeredPlayerViews = mutableSetOf<PlayerView>()
  private var attachedPlayerView: PlayerView? = null
  /**
   * Position and play state saved by detachSurfaceForHandoff or reattachSurface, consumed and
   * cleared by the next attachPlayerView.
   */
  private var pendingSurfaceRestore: PendingSurfaceRestore? = null
  private var progressRunning = false
  /**
   * Stays true from the first READY until resetPlayerForNewMedia, so replay and isPlaybackPrepared
   * still see the media as prepared while it buffers again.
   */
  private var hasReachedReady = false
  var localTimelinePrimed = false
  private var localTimelinePriming = false
  private var isPlayingState = false
  private var knownDurationHintMs = 0
  /**
   * Only rememberPositionMs raises this, and only setKnownPositionMs can lower it, so it survives
   * the player briefly reporting an earlier position.
   */
  private var lastKnownPositionMs = 0L
  /**
   * Highest position seen since the last media reset; used to reject probed durations that are
   * shorter than what has already played.
   */
  private var maxObservedPositionMs = 0L
  /**
   * Holds the duration in use once it is above 5000 ms; 0 or a smaller value means no trusted
   * duration yet.
   */
  private var containerProbedDurationMs = 0
  private var authoritativeDurationMs = 0
  private var durationReprobeCount = 0
  private var remoteUrl: String = ""
  private var remoteHeaders: Map<String, String> = emptyMap()
  private var localPath: String = ""
  /**
   * Raised by each accurate seek, each timeline prime and release; seek callbacks capture it and
   * give up when it no longer matches.
   */
  var seekGeneration = 0
  /**
   * Target of the seek in flight, or -1 when none; while set, currentPositionMs reports the live
   * position and the READY handler skips priming.
   */
  private var pendingSeekTargetMs = -1L
  private var primeSeekScheduled = false
  private var metadataProbeScheduled = false
  /**
   * Raised when new media loads or the host is released, which invalidates pending reprobe and
   * prime-seek timers that captured the old value.
   */
  private var sideTaskGeneration = 0
  private var released = false

  /**
   * Emits progress and reposts itself every 250 ms while progressRunning is set; stopProgressLoop
   * clears the flag and removes any queued run, so the chain stops either way.
   */
  private val progressRunnable = object : Runnable {
    override fun run() {
      emitProgress()
      if (progressRunning) {
        mainHandler.postDelayed(this, 250)
      }
    }
  }

  init {
    player.addListener(
      object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
          when (playbackState) {
            // READY can arrive again after buffering or after a reload, so each step below carries
            // its own guard against repeating work.
            Player.STATE_READY -> {
              hasReachedReady = true
              emitPrepared()
              startProgressLoop()
              scheduleDurationReprobe()
              schedulePrimeSeekIfNeeded()
              // Not while a seek is pending: priming takes a new seek generation, which would
              // leave that seek without an answer.
              if (pendingSeekTargetMs < 0L) scheduleLocalTimelinePrimeIfNeeded()
              if (containerProbedDurationMs <= PROBED_DURATION_PLAUSIBLE_MIN) {
                scheduleInitialMetadataProbe()
              }
            }
            Player.STATE_ENDED -> {
              // 在已知时长之前报告结束时，跳过一段后继续播放。
              val pos = player.currentPosition
              val dur = resolveBestDurationMs()
              // Example: trusted duration 60000, end reported at 30000; 30800 < 60000, so playback
              // resumes at min(30600, 59800) = 30600. An end at 59500 gives 60300, which is not
              // below 60000, so it falls through.
              if (dur > PROBED_DURATION_PLAUSIBLE_MIN && pos + 800L < dur) {
                player.seekTo((pos + 600L).coerceAtMost(dur - 200L))
                player.play()
                return
              }
              // With no trusted duration, an end reported in the first 5000 ms jumps 1500 ms
              // ahead, unless that lands past the end the player itself knows, where the clip
              // really ends. Position 0 falls through and reports "finished".
              if (pos in 1L..PROBED_DURATION_PLAUSIBLE_MIN &&
                (player.duration == C.TIME_UNSET || pos + 1500L < player.duration)
              ) {
                player.seekTo(pos + 1500L)
                player.play()
                return
              }
              // Progress polling stops here; a later READY, such as after a seek back, starts it
              // again.
              emit(mapOf("type" to "finished", "hostId" to hostId))
              stopProgressLoop()
            }
          }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
          isPlayingState = isPlaying
          // The position is recorded before the event so that a pause reports where playback
          // stopped, not an older high-water mark.
          rememberPositionMs(player.currentPosition)
          emit(
            mapOf(
              "type" to if (isPlaying) "playing" else "paused",
              "hostId" to hostId,
              "positionMs" to currentPositionMs().toInt(),
            ),
          )
        }

        override fun onPlayerError(error: PlaybackException) {
          emit(
            mapOf(
              "type" to "error",
              "hostId" to hostId,
              "message" to (error.message ?: "playback error"),
            ),
          )
        }
      },
    )
  }

  private fun cancelPendingSideTasks() {
    sideTaskGeneration++
    primeSeekScheduled = false
  }

  /**
   * Clamps negatives to 0 and only ever raises the two marks; a new maximum may start a duration
   * probe through maybeUpgradeDurationFromPlayback.
   */
  private fun rememberPositionMs(positionMs: Long) {
    val safe = positionMs.coerceAtLeast(0L)
    if (safe > lastKnownPositionMs) {
      lastKnownPositionMs = safe
    }
    if (safe > maxObservedPositionMs) {
      maxObservedPositionMs = safe
      maybeUpgradeDurationFromPlayback()
    }
  }

  /** 尚无可信时长且播放已越过阈值时，再次探测元数据时长。 */
  private fun maybeUpgradeDurationFromPlayback() {
    if (containerProbedDurationMs > PROBED_DURATION_PLAUSIBLE_MIN) return
    // With the 5000 ms floor, a probe starts only once playback has passed 5800 ms and no trusted
    // duration exists.
    if (maxObservedPositionMs <= PROBED_DURATION_PLAUSIBLE_MIN + 800L) return
    scheduleMetadataDurationProbeIfNeeded()
  }

  /**
   * Probes once after READY when no trusted duration exists; the metadataProbeScheduled flag stops
   * it from overlapping the probe below.
   */
  private fun scheduleInitialMetadataProbe() {
    if (containerProbedDurationMs > PROBED_DURATION_PLAUSIBLE_MIN) return
    if (metadataProbeScheduled) return
    if (localPath.isEmpty() && remoteUrl.isEmpty()) return
    metadataProbeScheduled = true
    // Retriever and extractor calls may block on disk or network, so they run on a new thread and
    // only the result is posted back, keeping state changes on the main handler.
    Thread {
      val probed =
        readDurationMsFromMetadata()?.takeIf { it > PROBED_DURATION_PLAUSIBLE_MIN }
          ?: readDurationMsMediaExtractor()?.takeIf { it > PROBED_DURATION_PLAUSIBLE_MIN }
      if (probed != null) {
        mainHandler.post {
          metadataProbeScheduled = false
          applyMetadataProbedDurationMs(probed)
        }
      } else {
        // The flag is cleared on failure as well, so a later trigger can probe again.
        mainHandler.post { metadataProbeScheduled = false }
      }
    }.start()
  }

  /**
   * Unlike the initial probe, this one also runs when playback has come within 1200 ms of a
   * trusted duration. Example: trusted 60000 and max observed 59000 gives 60200, not below 60000,
   * so the file is probed again.
   */
  private fun scheduleMetadataDurationProbeIfNeeded() {
    if (metadataProbeScheduled) return
    if (containerProbedDurationMs > PROBED_DURATION_PLAUSIBLE_MIN &&
      maxObservedPositionMs + 1200L < containerProbedDurationMs
    ) {
      return
    }
    if (localPath.isEmpty() && remoteUrl.isEmpty()) return
    metadataProbeScheduled = true
    Thread {
      val probed =
        readDurationMsFromMetadata()?.takeIf { it > PROBED_DURATION_PLAUSIBLE_MIN }
          ?: readDurationMsMediaExtractor()?.takeIf { it > PROBED_DURATION_PLAUSIBLE_MIN }
      if (probed != null) {
        mainHandler.post {
          metadataProbeScheduled = false
          applyMetadataProbedDurationMs(probed)
        }
      } else {
        mainHandler.post { metadataProbeScheduled = false }
      }
    }.start()
  }

  private fun setKnownPositionMs(positionMs: Long) {
    lastKnownPositionMs = positionMs.coerceAtLeast(0L)
  }

  fun playerPositionMs(): Long = player.currentPosition.coerceAtLeast(0L)

  /**
   * While a seek is pending, only the live position counts, so a backward seek is not hidden
   * behind the older, larger high-water mark.
   */
  fun currentPositionMs(): Long {
    val live = playerPositionMs()
    if (pendingSeekTargetMs >= 0L) return live
    return maxOf(live, lastKnownPositionMs)
  }

  fun isPlaybackPrepared(): Boolean =
    hasReachedReady || player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_ENDED

  /**
   * Unbinds the previous view before binding the new one, so the player renders into one surface
   * at a time; the built-in controller is turned off and video is fitted inside the view.
   */
  private fun bindPlayerView(view: PlayerView) {
    val previous = attachedPlayerView
    if (previous != null && previous !== view) {
      previous.player = null
    }
    attachedPlayerView = view
    view.useController = false
    view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    view.player = player
    view.requestLayout()
    view.invalidate()
  }

  private fun bindFallbackPlayerView(exclude: PlayerView?) {
    // lastOrNull over the insertion-ordered set picks the most recently registered view other than
    // the excluded one.
    val fallback = registeredPlayerViews.filterNot { it === exclude }.lastOrNull()
    if (fallback == null) {
      attachedPlayerView = null
      return
    }
    // Position and play state are read before rebinding, because the rebind can change what the
    // player reports.
    val keepPositionMs = currentPositionMs()
    val shouldPlay = isPlayingState
    bindPlayerView(fallback)
    // Position 0 skips the seek, so an unstarted clip is left as it is.
    if (keepPositionMs > 0L) {
      player.seekTo(keepPositionMs)
      setKnownPositionMs(keepPositionMs)
    }
    player.playWhenReady = shouldPlay
    if (shouldPlay) {
      player.play()
    } else {
      player.pause()
    }
    emitProgress()
  }

  fun attachPlayerView(view: PlayerView) {
    mainHandler.post {
      registeredPlayerViews.add(view)
      val restore = pendingSurfaceRestore
      // A saved handoff state wins over the live state, so a view that returns after
      // detachSurfaceForHandoff resumes where the old surface stopped.
      val keepPositionMs = restore?.positionMs ?: currentPositionMs()
      val shouldPlay = restore?.resumePlaying ?: isPlayingState
      bindPlayerView(view)
      pendingSurfaceRestore = null
      if (keepPositionMs > 0L) {
        player.seekTo(keepPositionMs)
        setKnownPositionMs(keepPositionMs)
      }
      player.playWhenReady = shouldPlay
      if (shouldPlay) {
        player.play()
      } else {
        player.pause()
      }
      emitProgress()
    }
  }

  fun detachPlayerView(view: PlayerView) {
    mainHandler.post {
      registeredPlayerViews.remove(view)
      // Removing a view that is not the bound one only unregisters it; the surface moves to a
      // fallback only when the bound view leaves.
      if (attachedPlayerView === view) {
        rememberPositionMs(player.currentPosition)
        view.player = null
        attachedPlayerView = null
        bindFallbackPlayerView(exclude = view)
      }
    }
  }

  /**
   * Drops the surface without pausing the player and saves position and play state for the next
   * attachPlayerView.
   */
  fun detachSurfaceForHandoff() {
    mainHandler.post {
      val keepPositionMs = currentPositionMs()
      val shouldPlay = isPlayingState
      rememberPositionMs(keepPositionMs)
      attachedPlayerView?.player = null
      attachedPlayerView = null
      pendingSurfaceRestore =
        PendingSurfaceRestore(
          positionMs = keepPositionMs,
          resumePlaying = shouldPlay,
        )
    }
  }

  /**
   * A null forcedPositionMs keeps the current position, and a null resumePlaying keeps the current
   * play state; negative positions are clamped to 0.
   */
  fun reattachSurface(forcedPositionMs: Long? = null, resumePlaying: Boolean? = null) {
    mainHandler.post {
      val shouldPlay = resumePlaying ?: isPlayingState
      val keepPositionMs = (forcedPositionMs ?: currentPositionMs()).coerceAtLeast(0L)
      setKnownPositionMs(keepPositionMs)
      val view = attachedPlayerView
      if (view == null) {
        // 尚未绑定视图时记录待恢复状态，并尝试绑定备用视图。
        pendingSurfaceRestore =
          PendingSurfaceRestore(
            positionMs = keepPositionMs,
            resumePlaying = shouldPlay,
          )
        // The saved restore stays in place for the next attachPlayerView even when a fallback view
        // is bound here.
        bindFallbackPlayerView(exclude = null)
        return@post
      }
      bindPlayerView(view)
      if (keepPositionMs > 0L) {
        player.seekTo(keepPositionMs)
        setKnownPositionMs(keepPositionMs)
      }
      if (shouldPlay) {
        player.play()
      } else {
        player.pause()
      }
      emitProgress()
    }
  }

  /**
   * A new sink gets the current state replayed at once, so a listener that subscribes after READY
   * still sees prepared, playing and progress.
   */
  fun attachEventSink(sink: EventChannel.EventSink?) {
    eventSink = sink
    if (sink == null) return
    replayStateToSink()
  }

  fun detachEventSink() {
    eventSink = null
  }

  private fun replayStateToSink() {
    // Nothing is replayed before the media has been prepared, because the events would carry no
    // usable duration or position.
    if (hasReachedReady || player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_ENDED) {
      emitPrepared()
      if (isPlayingState) {
        emit(
          mapOf(
            "type" to "playing",
            "hostId" to hostId,
            "positionMs" to currentPositionMs().toInt(),
          ),
        )
      }
      emitProgress()
      if (containerProbedDurationMs > PROBED_DURATION_PLAUSIBLE_MIN) {
        emitDurationReady(containerProbedDurationMs)
      }
    }
  }

  /**
   * The reported duration is 0 while no trusted duration exists.
   */
  private fun emitPrepared() {
    val pos = currentPositionMs()
    rememberPositionMs(pos)
    emit(
      mapOf(
        "type" to "prepared",
        "hostId" to hostId,
        "durationMs" to displayDurationMs(),
        "positionMs" to pos.toInt(),
        "playing" to player.isPlaying,
      ),
    )
  }

  /**
   * Delivery is always posted, even from the main thread, and the sink is read when the post runs,
   * so events still queued when the sink is detached are dropped.
   */
  private fun emit(event: Map<String, Any>) {
    mainHandler.post { eventSink?.success(event) }
  }

  private fun emitProgress() {
    // No progress is emitted while idle, such as before the first load or after stop.
    if (player.playbackState == Player.STATE_IDLE) return
    rememberPositionMs(player.currentPosition)
    emit(
      mapOf(
        "type" to "progress",
        "hostId" to hostId,
        "positionMs" to currentPositionMs().toInt(),
        "durationMs" to displayDurationMs(),
      ),
    )
  }

  private fun emitDurationReady(durationMs: Int) {
    if (durationMs <= PROBED_DURATION_PLAUSIBLE_MIN) return
    emit(
      mapOf(
        "type" to "durationReady",
        "hostId" to hostId,
        "durationMs" to durationMs,
      ),
    )
  }

  private fun maybeEmitDurationEstimateFromPlayback() {
  }

  /**
   * Reports the trusted duration, else a hint above 5000 ms, else 0, which the Flutter side
   * receives as unknown.
   */
  private fun displayDurationMs(): Int {
    if (containerProbedDurationMs > PROBED_DURATION_PLAUSIBLE_MIN) return containerProbedDurationMs
    if (knownDurationHintMs > PROBED_DURATION_PLAUSIBLE_MIN) return knownDurationHintMs
    return 0
  }

  private fun resolveBestDurationMs(): Int {
    if (containerProbedDurationMs > PROBED_DURATION_PLAUSIBLE_MIN) return containerProbedDurationMs
    if (knownDurationHintMs > PROBED_DURATION_PLAUSIBLE_MIN) return knownDurationHintMs
    return 0
  }

  /**
   * Values of 5000 ms or less are ignored; otherwise the duration becomes trusted at once and is
   * announced through durationReady and a progress event, in that order.
   */
  fun applyKnownDurationMs(knownDurationMs: Int) {
    if (knownDurationMs <= PROBED_DURATION_PLAUSIBLE_MIN) return
    containerProbedDurationMs = knownDurationMs
    authoritativeDurationMs = knownDurationMs
    knownDurationHintMs = knownDurationMs
    emitDurationReady(knownDurationMs)
    emitProgress()
  }

  /**
   * Example: trusted 60000, max observed 59000, probe 58000: 59000 is not above 59500, but 60500
   * >= 60000 and 58000 <= 60000, so 60000 is kept. A probe of 65000 replaces it, and with max
   * observed 40000 a probe of 50000 also replaces it.
   */
  private fun applyMetadataProbedDurationMs(durationMs: Int) {
    if (durationMs <= PROBED_DURATION_PLAUSIBLE_MIN) return
    // 播放已越过元数据上报的时长时，不采信该时长。
    if (maxObservedPositionMs > durationMs + DURATION_OVERFLOW_TOLERANCE_MS) return
    val current = containerProbedDurationMs
    if (current > PROBED_DURATION_PLAUSIBLE_MIN &&
      maxObservedPositionMs + DURATION_OVERFLOW_TOLERANCE_MS >= current &&
      durationMs <= current
    ) {
      return
    }
    applyKnownDurationMs(durationMs)
  }

  /** 阻塞探测时长：优先 Metadata，否则 MediaExtractor。 */
  fun probeDurationMsBlocking(): Int = probeDurationBlocking()

  /**
   * Performs its file or network I/O on the calling thread; it does not store what it finds, and
   * it returns 0 when neither source gives more than 5000 ms.
   */
  private fun probeDurationBlocking(): Int {
    val existing = containerProbedDurationMs
    if (existing > PROBED_DURATION_PLAUSIBLE_MIN) return existing
    val fromMetadata =
      readDurationMsFromMetadata()?.takeIf { it > PROBED_DURATION_PLAUSIBLE_MIN }
    if (fromMetadata != null) {
      return fromMetadata
    }
    val fromExtractor = readDurationMsMediaExtractor()
    if (fromExtractor != null && fromExtractor > PROBED_DURATION_PLAUSIBLE_MIN) {
      return fromExtractor
    }
    return 0
  }

  /**
   * The local file is used only when it still exists, otherwise the remote URL with its headers.
   * The longest track duration wins, converted from microseconds to milliseconds; any exception
   * yields null, and the extractor is released in every case.
   */
  private fun readDurationMsMediaExtractor(): Int? {
    val extractor = MediaExtractor()
    return try {
      if (localPath.isNotEmpty() && File(localPath).exists()) {
        extractor.setDataSource(localPath)
      } else if (remoteUrl.isNotEmpty()) {
        extractor.setDataSource(remoteUrl, remoteHeaders)
      } else {
        return null
      }
      var maxUs = 0L
      for (i in 0 until extractor.trackCount) {
        val format = extractor.getTrackFormat(i)
        if (format.containsKey(MediaFormat.KEY_DURATION)) {
          val us = format.getLong(MediaFormat.KEY_DURATION)
          if (us > maxUs) maxUs = us
        }
      }
      if (maxUs <= 0L) null else (maxUs / 1000L).toInt()
    } catch (_: Exception) {
      null
    } finally {
      try {
        extractor.release()
      } catch (_: Exception) {
      }
    }
  }

  private fun readDurationMsMediaPlayer(path: String): Int? {
    val mp = MediaPlayer()
    return try {
      mp.setDataSource(path)
      mp.prepare()
      val ms = mp.duration
      if (ms > 0) ms else null
    } catch (_: Exception) {
      null
    } finally {
      try {
        mp.release()
      } catch (_: Exception) {
      }
    }
  }

  /** 尚无可信时长时按递增间隔重复探测（最多 12 次）。 */
  private fun scheduleDurationReprobe() {
    // Delays grow as 800, 2000, 2500 and so on up to 7000 ms at the twelfth try, about 50.3 s in
    // all; the chain stops early once a trusted duration exists or when a load or release changes
    // the side-task generation.
    if (containerProbedDurationMs > PROBED_DURATION_PLAUSIBLE_MIN) return
    if (durationReprobeCount >= 12) return
    durationReprobeCount++
    val delay = when (durationReprobeCount) {
      1 -> 800L
      else -> 1000L + durationReprobeCount * 500L
    }
    val gen = sideTaskGeneration
    mainHandler.postDelayed(
      {
        if (released || gen != sideTaskGeneration) return@postDelayed
        if (containerProbedDurationMs > PROBED_DURATION_PLAUSIBLE_MIN) return@postDelayed
        if (localPath.isNotEmpty() || remoteUrl.isNotEmpty()) {
          scheduleMetadataDurationProbeIfNeeded()
        }
        // Checked again because the probe above finishes later on its own thread; this check only
        // catches a duration set in the meantime by other paths.
        if (containerProbedDurationMs > PROBED_DURATION_PLAUSIBLE_MIN) return@postDelayed
        scheduleDurationReprobe()
      },
      delay,
    )
  }

  /** 有时长提示但容器时长不可信时，起播后先跳到尾部再回到 0。 */
  private fun schedulePrimeSeekIfNeeded() {
    if (primeSeekScheduled) return
    if (knownDurationHintMs <= PROBED_DURATION_PLAUSIBLE_MIN) return
    if (containerProbedDurationMs > PROBED_DURATION_PLAUSIBLE_MIN) return
    if (localPath.isEmpty()) return
    primeSeekScheduled = true
    val gen = sideTaskGeneration
    mainHandler.postDelayed(
      {
        if (released || gen != sideTaskGeneration) return@postDelayed
        if (containerProbedDurationMs > PROBED_DURATION_PLAUSIBLE_MIN) return@postDelayed
        if (currentPositionMs() > 3000L) return@postDelayed
        val end = (knownDurationHintMs - 500).coerceAtLeast(0).toLong()
        player.seekTo(end)
        mainHandler.postDelayed(
          {
            if (released || gen != sideTaskGeneration) return@postDelayed
            player.seekTo(0L)
            applyKnownDurationMs(knownDurationHintMs)
          },
          250L,
        )
      },
      500L,
    )
  }

  private fun startProgressLoop() {
    // The guard keeps repeated READY events from starting a second runnable chain.
    if (progressRunning) return
    progressRunning = true
    mainHandler.post(progressRunnable)
  }

  private fun stopProgressLoop() {
    progressRunning = false
    mainHandler.removeCallbacks(progressRunnable)
  }

  /**
   * The duration key holds a decimal millisecond string; a missing or non-numeric value becomes 0
   * and then null.
   */
  private fun readDurationMsFromMetadata(): Int? {
    val retriever = MediaMetadataRetriever()
    return try {
      if (localPath.isNotEmpty() && File(localPath).exists()) {
        retriever.setDataSource(localPath)
      } else if (remoteUrl.isNotEmpty()) {
        retriever.setDataSource(remoteUrl, remoteHeaders)
      } else {
        return null
      }
      val raw = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
      val ms = raw?.toLongOrNull() ?: 0L
      if (ms <= 0L) null else ms.toInt()
    } catch (_: Exception) {
      null
    } finally {
      try {
        retriever.release()
      } catch (_: Exception) {
      }
    }
  }

  /**
   * State is reset on the calling thread and only the player work is posted to the main handler.
   * The old side tasks are cancelled first, so their timers see a new generation and stop.
   */
  fun loadUrl(url: String, headers: Map<String, String>, autoplay: Boolean, knownDurationMs: Int) {
    if (url.isEmpty()) return
    remoteUrl = url
    remoteHeaders = headers
    localPath = ""
    cancelPendingSideTasks()
    durationReprobeCount = 0
    containerProbedDurationMs = 0
    setKnownPositionMs(0L)
    primeSeekScheduled = false
    knownDurationHintMs = knownDurationMs
    // The trusted duration was cleared just above, so a hint of 5000 ms or less leaves none and
    // lets probing take over after READY.
    applyKnownDurationMs(knownDurationMs)
    mainHandler.post { startPlayerUrl(url, headers, autoplay) }
  }

  fun loadFile(path: String, autoplay: Boolean, knownDurationMs: Int) {
    if (path.isEmpty()) return
    // A missing file is ignored silently, and whatever was loaded before stays loaded.
    if (!File(path).exists()) return
    localPath = path
    remoteUrl = ""
    remoteHeaders = emptyMap()
    cancelPendingSideTasks()
    durationReprobeCount = 0
    containerProbedDurationMs = 0
    setKnownPositionMs(0L)
    primeSeekScheduled = false
    knownDurationHintMs = knownDurationMs
    applyKnownDurationMs(knownDurationMs)
    mainHandler.post { startPlayerFile(path, autoplay) }
  }

  private fun startPlayerUrl(url: String, headers: Map<String, String>, autoplay: Boolean) {
    val httpFactory = DefaultHttpDataSource.Factory()
    if (headers.isNotEmpty()) {
      // The headers become default request properties, so every HTTP request of this source
      // carries them.
      httpFactory.setDefaultRequestProperties(headers)
    }
    // DefaultDataSource passes HTTP and HTTPS to the factory above and opens other schemes, such
    // as file or content URIs, itself.
    val dataSourceFactory = DefaultDataSource.Factory(context, httpFactory)
    val mediaSource =
      ProgressiveMediaSource.Factory(dataSourceFactory)
        .createMediaSource(MediaItem.fromUri(url))
    resetPlayerForNewMedia()
    player.setMediaSource(mediaSource)
    player.prepare()
    player.playWhenReady = autoplay
  }

  private fun startPlayerFile(path: String, autoplay: Boolean) {
    val dataSourceFactory = DefaultDataSource.Factory(context)
    val mediaSource =
      ProgressiveMediaSource.Factory(dataSourceFactory)
        .createMediaSource(MediaItem.fromUri(Uri.fromFile(File(path))))
    resetPlayerForNewMedia()
    player.setMediaSource(mediaSource)
    player.prepare()
    player.playWhenReady = autoplay
  }

  /**
   * Clears per-media state before the new source is set; stop and clearMediaItems run only when
   * something is loaded or the player is not idle.
   */
  private fun resetPlayerForNewMedia() {
    hasReachedReady = false
    localTimelinePrimed = false
    localTimelinePriming = false
    maxObservedPositionMs = 0L
    pendingSurfaceRestore = null
    if (player.mediaItemCount > 0 || player.playbackState != Player.STATE_IDLE) {
      player.stop()
      player.clearMediaItems()
    }
  }

  fun play() {
    player.play()
  }

  fun pause() {
    player.pause()
  }

  /**
   * 确保本地长课的时间线已点亮；完成后回调是否成功（可重复调用）。
   */
  fun ensureTimelinePrimed(onComplete: (primed: Boolean) -> Unit) {
    // Reports true at once when priming already finished or does not apply: a remote source, or no
    // duration above 5000 ms.
    mainHandler.post {
      if (localTimelinePrimed) {
        onComplete(true)
        return@post
      }
      if (localPath.isEmpty() || resolveBestDurationMs() <= PROBED_DURATION_PLAUSIBLE_MIN) {
        onComplete(true)
        return@post
      }
      if (!localTimelinePriming) scheduleLocalTimelinePrimeIfNeeded()
      // Polls every 100 ms up to 120 times, about 12 s.
      pollTimelinePrimed(0, 120, onComplete)
    }
  }

  private fun pollTimelinePrimed(attempt: Int, maxAttempts: Int, onComplete: (Boolean) -> Unit) {
    if (localTimelinePrimed) {
      onComplete(true)
      return
    }
    // If no priming is running after 10 polls (about 1 s), it either failed or never started, and
    // the wait ends with false.
    if (!localTimelinePriming && attempt > 10) {
      onComplete(false)
      return
    }
    if (attempt >= maxAttempts) {
      onComplete(localTimelinePrimed)
      return
    }
    mainHandler.postDelayed({ pollTimelinePrimed(attempt + 1, maxAttempts, onComplete) }, 100)
  }

  /** 不渲染首帧的 seek；需要首帧时用 [seekToAccurate]。 */
  fun seekTo(positionMs: Long) {
    // Goes through the full accurate-seek path, including the priming and reload fallbacks, with
    // no frame pulse and the result discarded.
    seekToAccurate(positionMs, false) { _, _ -> }
  }

  /** 就绪后对本地长课先跳到尾部再回到原位，以点亮时间线。 */
  private fun scheduleLocalTimelinePrimeIfNeeded() {
    if (localTimelinePrimed) return
    if (localTimelinePriming) return
    if (localPath.isEmpty()) return
    if (resolveBestDurationMs() <= PROBED_DURATION_PLAUSIBLE_MIN) return
    localTimelinePriming = true
    // Taking a new generation cancels the polling of any accurate seek still in flight, since that
    // seek's captured generation no longer matches.
    val gen = ++seekGeneration
    val resumeTarget = player.currentPosition.coerceAtLeast(0L)
    // Playback asked for before priming, such as autoplay, starts again once it is done.
    val resumePlaying = player.playWhenReady
    // Example: trusted duration 60000 gives a priming target of 59700; polling then allows 70 ×
    // 120 ms = 8.4 s to get there and 35 × 100 ms = 3.5 s to get back.
    val nearEnd = (resolveBestDurationMs() - 300).coerceAtLeast(0).toLong()
    Log.i("CollegeExoSeek", "prime timeline at ready nearEnd=$nearEnd resume=$resumeTarget")
    player.pause()
    waitSeekInternal(nearEnd, gen, intervalMs = 120L, maxAttempts = 70) { primeOk ->
      if (gen != seekGeneration) {
        localTimelinePriming = false
        return@waitSeekInternal
      }
      if (!primeOk) {
        localTimelinePriming = false
        Log.i("CollegeExoSeek", "prime timeline at ready failed nearEnd=$nearEnd")
        return@waitSeekInternal
      }
      waitSeekInternal(resumeTarget, gen, intervalMs = 100L, maxAttempts = 35) { resumeOk ->
        localTimelinePriming = false
        if (gen != seekGeneration) return@waitSeekInternal
        // Priming counts as done once the near-end seek settled, even when the seek back timed
        // out; then the known position is taken from the live playhead.
        localTimelinePrimed = resumeOk || primeOk
        setKnownPositionMs(if (resumeOk) resumeTarget else playerPositionMs())
        emitProgress()
        if (resumePlaying) player.play()
        Log.i(
          "CollegeExoSeek",
          "prime timeline at ready done primed=$localTimelinePrimed player=${playerPositionMs()}",
        )
      }
    }
  }

  /** seekTo 是异步的，按间隔轮询直到播放头接近目标或超时。 */
  private fun pollSeekSettle(
    generation: Int,
    targetMs: Long,
    intervalMs: Long,
    attempt: Int,
    maxAttempts: Int,
    then: (Boolean) -> Unit,
  ) {
    // A stale generation or a released host ends the wait with false at once, without touching the
    // player.
    if (released || generation != seekGeneration) {
      then(false)
      return
    }
    val live = playerPositionMs()
    if (isSeekNearTarget(live, targetMs)) {
      then(true)
      return
    }
    if (attempt >= maxAttempts) {
      Log.i("CollegeExoSeek", "seek poll timeout target=$targetMs player=$live attempts=$attempt")
      then(false)
      return
    }
    mainHandler.postDelayed(
      { pollSeekSettle(generation, targetMs, intervalMs, attempt + 1, maxAttempts, then) },
      intervalMs,
    )
  }

  private fun isSeekNearTarget(
    actualMs: Long,
    targetMs: Long,
  ): Boolean {
    // Example: target 3000 accepts any position up to 3800, including 0, so seeks near the start
    // are not held to the lower bound.
    if (targetMs <= 5600L) {
      return actualMs <= targetMs + 800L
    }
    // 播放头仍停在 1 秒内时不视为到达高位目标。
    if (actualMs < 900L && targetMs > 5600L) {
      return false
    }
    // Example: target 30000 accepts 27500 to 32500; a playhead at 600 was rejected just above,
    // however large the window.
    return abs(actualMs - targetMs) <= 2500L
  }

  private fun waitSeekInternal(
    targetMs: Long,
    generation: Int,
    intervalMs: Long,
    maxAttempts: Int,
    then: (Boolean) -> Unit,
  ) {
    // Mark the seek as pending before issuing it, so currentPositionMs already reports the live
    // playhead while it moves.
    pendingSeekTargetMs = targetMs
    player.seekTo(targetMs)
    pollSeekSettle(generation, targetMs, intervalMs, 0, maxAttempts) { ok ->
      if (generation == seekGeneration) pendingSeekTargetMs = -1L
      then(ok)
    }
  }

  /**
   * 精确 seek；[renderFrame] 为 true 时短暂播放以解码出画面后再回调。
   */
  fun seekToAccurate(
    positionMs: Long,
    renderFrame: Boolean,
    onComplete: (ok: Boolean, resultPositionMs: Long) -> Unit,
  ) {
    // Negative targets are clamped to 0, and reload is allowed on this first attempt.
    mainHandler.post { seekToAccurateOnMain(positionMs.coerceAtLeast(0L), renderFrame, true, onComplete) }
  }

  private fun seekToAccurateOnMain(
    target: Long,
    renderFrame: Boolean,
    allowReload: Boolean,
    onComplete: (ok: Boolean, resultPositionMs: Long) -> Unit,
  ) {
    if (released) {
      onComplete(false, 0L)
      return
    }
    // The new generation makes older seeks, priming and reload listeners give up at their next
    // check.
    val gen = ++seekGeneration
    pendingSeekTargetMs = target
    player.pause()
    Log.i(
      "CollegeExoSeek",
      "seek start target=$target total=${resolveBestDurationMs()} local=${localPath.isNotEmpty()} primed=$localTimelinePrimed",
    )

    fun finishSeek(ok: Boolean, resultPositionMs: Long) {
      pendingSeekTargetMs = -1L
      if (ok) {
        // 覆盖旧的已知进度，避免 currentPositionMs 仍返回 seek 前的更大值。
        setKnownPositionMs(resultPositionMs.coerceAtLeast(target))
      }
      Log.i(
        "CollegeExoSeek",
        "seek done target=$target player=$resultPositionMs ok=$ok render=$renderFrame",
      )
      emitProgress()
      onComplete(ok, resultPositionMs)
    }

    // Plays for 180 ms and pauses, so the decoder renders a frame at the new position; a stale
    // generation skips the pause but still continues the chain.
    fun pulseDecodeFrame(afterPulse: () -> Unit) {
      player.playWhenReady = true
      player.play()
      mainHandler.postDelayed(
        {
          if (released || gen != seekGeneration) {
            afterPulse()
            return@postDelayed
          }
          player.pause()
          player.playWhenReady = false
          attachedPlayerView?.invalidate()
          afterPulse()
        },
        180L,
      )
    }

    fun completeSuccess() {
      val settledPositionMs = playerPositionMs()
      if (renderFrame) {
        pulseDecodeFrame {
          // The position is read again after the pulse, so the reported result can lie slightly
          // after the target.
          finishSeek(true, playerPositionMs())
        }
      } else {
        finishSeek(true, settledPositionMs)
      }
    }

    fun afterSeekFailed() {
      // Only local files are reloaded, and the reload's own seek runs with allowReload false, so
      // each seek reloads at most once.
      if (allowReload && localPath.isNotEmpty()) {
        Log.i("CollegeExoSeek", "seek reload target=$target")
        reloadMediaAt(target, gen, renderFrame, onComplete)
      } else {
        finishSeek(false, playerPositionMs())
      }
    }

    // 先直接 seek 并轮询确认。
    waitSeekInternal(target, gen, intervalMs = 100L, maxAttempts = 45) { simpleOk ->
      if (gen != seekGeneration) return@waitSeekInternal
      if (simpleOk) {
        completeSuccess()
        return@waitSeekInternal
      }
      // 直接 seek 失败且目标较远时，先跳到接近尾部再寻址目标。
      if (localPath.isNotEmpty() && target > 5400L) {
        seekPrimeThenTarget(target, gen) { primeOk ->
          if (gen != seekGeneration) return@seekPrimeThenTarget
          if (primeOk) completeSuccess() else afterSeekFailed()
        }
        return@waitSeekInternal
      }
      afterSeekFailed()
    }
  }

  /** 两阶段 seek：先逼近尾部点亮索引，再 seek 到目标。 */
  private fun seekPrimeThenTarget(
    target: Long,
    gen: Int,
    then: (Boolean) -> Unit,
  ) {
    // Needs a trusted duration above 5000 ms and a local file; otherwise it fails at once, letting
    // the caller try a reload.
    val total = resolveBestDurationMs()
    if (total <= PROBED_DURATION_PLAUSIBLE_MIN || localPath.isEmpty()) {
      then(false)
      return
    }
    val nearEnd = (total - 300).coerceAtLeast(0).toLong()
    Log.i("CollegeExoSeek", "seek prime target=$target nearEnd=$nearEnd")
    waitSeekInternal(nearEnd, gen, intervalMs = 120L, maxAttempts = 70) { primeOk ->
      if (gen != seekGeneration) return@waitSeekInternal
      if (!primeOk) {
        Log.i("CollegeExoSeek", "seek prime failed target=$target nearEnd=$nearEnd")
        then(false)
        return@waitSeekInternal
      }
      // Marked primed as soon as the near-end seek settles, before the target seek is confirmed.
      localTimelinePrimed = true
      waitSeekInternal(target, gen, intervalMs = 100L, maxAttempts = 50) { targetOk ->
        if (gen != seekGeneration) return@waitSeekInternal
        then(targetOk)
      }
    }
  }

  /**
   * 重新加载本地媒体，就绪后再次 seek（不再允许重载）；10 秒内未就绪则回调失败。
   */
  private fun reloadMediaAt(
    positionMs: Long,
    generation: Int,
    renderFrame: Boolean,
    onComplete: (ok: Boolean, resultPositionMs: Long) -> Unit,
  ) {
    // Fails at once if the file has gone away since loading.
    if (localPath.isEmpty() || !File(localPath).exists()) {
      onComplete(false, playerPositionMs())
      return
    }
    localTimelinePrimed = false
    localTimelinePriming = false
    // The seek stays pending through the reload, so the ready listener starts no priming of its own.
    pendingSeekTargetMs = positionMs
    // Any exception while rebuilding the source clears the pending seek and reports failure with
    // the current position.
    try {
      player.stop()
      player.clearMediaItems()
      val dataSourceFactory = DefaultDataSource.Factory(context)
      val mediaSource =
        ProgressiveMediaSource.Factory(dataSourceFactory)
          .createMediaSource(MediaItem.fromUri(Uri.fromFile(File(localPath))))
      player.setMediaSource(mediaSource)
      player.prepare()
      player.pause()
    } catch (_: Exception) {
      pendingSeekTargetMs = -1L
      onComplete(false, playerPositionMs())
      return
    }
    // If READY does not arrive within 10 s and no newer seek has started, the seek ends as failed.
    val timeoutRunnable = Runnable {
      if (generation != seekGeneration) return@Runnable
      pendingSeekTargetMs = -1L
      onComplete(false, playerPositionMs())
    }
    mainHandler.postDelayed(timeoutRunnable, 10_000L)
    val listener = object : Player.Listener {
      override fun onPlaybackStateChanged(state: Int) {
        if (generation != seekGeneration) {
          cleanup()
          return
        }
        when (state) {
          // On READY the listener and the timeout are removed before seeking again, so neither can
          // fire a second time.
          Player.STATE_READY -> {
            cleanup()
            localTimelinePrimed = false
            // This repeated seek takes a new generation of its own and passes allowReload false.
            seekToAccurateOnMain(positionMs, renderFrame, false, onComplete)
          }
          else -> return
        }
      }

      fun cleanup() {
        mainHandler.removeCallbacks(timeoutRunnable)
        player.removeListener(this)
      }
    }
    player.addListener(listener)
  }

  /**
   * The flags change at once on the calling thread so pending timers and polls stop at their next
   * check; freeing the views and the player is posted to the main handler, and errors while
   * freeing are ignored.
   */
  fun release() {
    released = true
    seekGeneration++
    pendingSeekTargetMs = -1L
    cancelPendingSideTasks()
    stopProgressLoop()
    pendingSurfaceRestore = null
    mainHandler.post {
      registeredPlayerViews.forEach { it.player = null }
      registeredPlayerViews.clear()
      attachedPlayerView = null
      try {
        player.stop()
        player.clearMediaItems()
        player.release()
      } catch (_: Exception) {
      }
    }
  }

  /**
   * Snapshot of where playback was and whether it was playing when its surface was taken away.
   */
  private data class PendingSurfaceRestore(
    val positionMs: Long,
    val resumePlaying: Boolean,
  )

  /**
   * Both thresholds are Long and are compared directly with the Int duration fields through
   * Kotlin's mixed Int and Long comparison operators.
   */
  companion object {
    /** 不超过该值的时长视为不可信。 */
    private const val PROBED_DURATION_PLAUSIBLE_MIN = 5000L
    /** 播放头越过元数据时长的容差。 */
    private const val DURATION_OVERFLOW_TOLERANCE_MS = 1500L
  }
}
