/*
 * Routes Dart method calls to player hosts keyed by hostId and forwards their events through one
 * event channel. The host map and the event sink live in the companion, so they are shared by
 * plugin instances and survive engine detach. create adds hosts, release removes them, and the
 * player view fetches them through host(). The sink reaches existing hosts on onListen and new
 * hosts in create, so Dart may listen before or after creating. All other calls find their host
 * through withHost.
 */
package com.dradabex.hnhm.college

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 课程播放器通道：每个调用以 hostId 指定一个 [CollegeExoPlayerHost]，事件统一经 EventChannel 上报，
 * Dart 侧按事件中的 hostId 区分。
 */
class CollegeExoPlayerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
  private var methodChannel: MethodChannel? = null
  private var eventChannel: EventChannel? = null
  private var appContext: Context? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    appContext = binding.applicationContext
    methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL).also { it.setMethodCallHandler(this) }
    eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL).also { it.setStreamHandler(this) }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel?.setMethodCallHandler(null)
    eventChannel?.setStreamHandler(null)
    methodChannel = null
    eventChannel = null
    // Hosts and the shared sink in the companion are left as they are; only this instance's
    // channels and context are cleared.
    appContext = null
  }

  /** The sink goes to every host, present and created later. */
  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    // The sink is kept so that hosts created after listening starts receive it in create.
    eventSink = events
    hosts.values.forEach { it.attachEventSink(events) }
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
    hosts.values.forEach { it.detachEventSink() }
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // Branches answer at different moments. seekToAccurate and ensureTimelinePrimed answer from
    // the host's callback. probeDuration answers from the main looper after a worker thread. The
    // rest answer right after the host call returns. An unknown method is answered notImplemented
    // before any host lookup.
    when (call.method) {
      "create" -> create(call, result)
      "loadUrl" -> withHost(call, result) { host ->
        val headers = (call.argument<Map<*, *>>("headers") ?: emptyMap<String, String>())
          .entries.associate { it.key.toString() to it.value.toString() }
        // Missing arguments fall back to an empty url, no autoplay and a known duration of 0.
        // Header keys and values are turned into strings with toString.
        host.loadUrl(
          call.argument<String>("url") ?: "",
          headers,
          call.argument<Boolean>("autoplay") ?: false,
          call.number("knownDurationMs")?.toInt() ?: 0,
        )
        result.success(null)
      }
      "loadFile" -> withHost(call, result) { host ->
        host.loadFile(
          call.argument<String>("path") ?: "",
          call.argument<Boolean>("autoplay") ?: false,
          call.number("knownDurationMs")?.toInt() ?: 0,
        )
        result.success(null)
      }
      "play" -> withHost(call, result) { host ->
        host.play()
        result.success(null)
      }
      "pause" -> withHost(call, result) { host ->
        host.pause()
        result.success(null)
      }
      "seekTo" -> withHost(call, result) { host ->
        host.seekTo(call.number("positionMs")?.toLong() ?: 0L)
        result.success(null)
      }
      "seekToAccurate" -> withHost(call, result) { host ->
        host.seekToAccurate(
          call.number("positionMs")?.toLong() ?: 0L,
          call.argument<Boolean>("renderFrame") ?: false,
        ) { ok, positionMs ->
          result.success(mapOf("ok" to ok, "positionMs" to positionMs.toInt()))
        }
      }
      "ensureTimelinePrimed" -> withHost(call, result) { host ->
        host.ensureTimelinePrimed { primed -> result.success(primed) }
      }
      "getPosition" -> withHost(call, result) { host -> result.success(host.currentPositionMs().toInt()) }
      "isPrepared" -> withHost(call, result) { host -> result.success(host.isPlaybackPrepared()) }
      "applyKnownDuration" -> withHost(call, result) { host ->
        host.applyKnownDurationMs(call.number("knownDurationMs")?.toInt() ?: 0)
        result.success(null)
      }
      "probeDuration" -> withHost(call, result) { host ->
        // The probe blocks on the media file or URL, so it runs off the main thread.
        Thread {
          // The answer is posted back to the main looper, since Flutter expects replies on the
          // platform thread.
          val durationMs = host.probeDurationMsBlocking()
          mainHandler.post { result.success(durationMs) }
        }.start()
      }
      "detachSurfaceForHandoff" -> withHost(call, result) { host ->
        host.detachSurfaceForHandoff()
        result.success(null)
      }
      "reattachSurface" -> withHost(call, result) { host ->
        host.reattachSurface(call.number("positionMs")?.toLong(), call.argument<Boolean>("resumePlaying"))
        // An absent positionMs or resumePlaying reaches the host as null rather than a default.
        result.success(null)
      }
      "release" -> withHost(call, result) { host ->
        hosts.values.remove(host)
        // The sink is taken away before release, so no further events reach Dart.
        host.detachEventSink()
        host.release()
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

  /** One host per hostId; creating an existing one keeps it. */
  private fun create(call: MethodCall, result: MethodChannel.Result) {
    val hostId = call.number("hostId")?.toInt()
    val context = appContext
    if (hostId == null || context == null) {
      result.error("invalid_args", "hostId or context missing", null)
      return
    }
    // getOrPut keeps an existing host. Calling create twice with hostId 7 answers true both times
    // and leaves the first host in place.
    val host = hosts.getOrPut(hostId) { CollegeExoPlayerHost(context, hostId, mainHandler) }
    eventSink?.let { host.attachEventSink(it) }
    result.success(true)
  }

  private inline fun withHost(
    call: MethodCall,
    result: MethodChannel.Result,
    block: (CollegeExoPlayerHost) -> Unit,
  ) {
    // A hostId that is missing, not a number or not in the map leaves host null.
    val host = call.number("hostId")?.toInt()?.let { hosts[it] }
    if (host == null) {
      result.error("no_host", "no player for hostId=${call.argument<Any>("hostId")}", null)
      return
    }
    block(host)
  }

  /**
   * Any numeric type is accepted, since Dart integers can arrive as Int or Long. A non-number,
   * such as the string "3", gives null.
   */
  private fun MethodCall.number(key: String): Number? = argument<Any>(key) as? Number

  companion object {
    const val METHOD_CHANNEL = "com.dradabex.hnhm/college_exo_player"
    const val EVENT_CHANNEL = "com.dradabex.hnhm/college_exo_player_events"

    private val mainHandler = Handler(Looper.getMainLooper())
    private val hosts = mutableMapOf<Int, CollegeExoPlayerHost>()
    private var eventSink: EventChannel.EventSink? = null

    /** The host of a hostId, for the player view. */
    internal fun host(hostId: Int): CollegeExoPlayerHost? = hosts[hostId]
  }
}
