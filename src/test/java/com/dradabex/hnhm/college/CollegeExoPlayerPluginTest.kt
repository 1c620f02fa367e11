/*
 * Plays generated WAV files through CollegeExoPlayerPlugin's channels and checks its events and
 * answers. It covers preparation, playback to the end, several lessons on one host, accurate seeks
 * that succeed or fail, the player view attaching to its host, and release. All events arrive on
 * one stream and are told apart by their hostId field.
 */
package com.dradabex.hnhm.college

import androidx.media3.ui.PlayerView
import com.dradabex.hnhm.call
import com.dradabex.hnhm.engine
import com.dradabex.hnhm.idle
import com.dradabex.hnhm.idleUntil
import com.dradabex.hnhm.launchApp
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CollegeExoPlayerPluginTest {
  private val engine = launchApp().engine
  /**
   * Listening starts before any create, so each new host receives the sink in create.
   */
  private val events = engine.listen(CollegeExoPlayerPlugin.EVENT_CHANNEL, null)

  private fun player(method: String, args: Map<String, Any?> = emptyMap(), hostId: Int) =
    engine.call(CollegeExoPlayerPlugin.METHOD_CHANNEL, method, args + ("hostId" to hostId), timeoutMs = 60_000)

  private fun hasEvent(type: String, hostId: Int) = events.any { (it as Map<*, *>)["type"] == type && it["hostId"] == hostId }

  /** A mono 16-bit WAV tone of the given length, which plays without a decoder. */
  private fun wav(millis: Int): File {
    val rate = 8000
    // At 8000 Hz, 5600 ms gives 44800 samples of 2 bytes each.
    val samples = rate * millis / 1000
    val file = File(RuntimeEnvironment.getApplication().cacheDir, "lesson$millis.wav")
    RandomAccessFile(file, "rw").use { out ->
      fun le(v: Int, bytes: Int) = out.write(ByteArray(bytes) { (v shr (8 * it)).toByte() })
      out.setLength(0)
      out.writeBytes("RIFF"); le(36 + samples * 2, 4); out.writeBytes("WAVEfmt ")
      // The fmt chunk holds size 16, PCM, one channel, the rate, a byte rate of rate*2, block
      // align 2 and 16 bits per sample.
      le(16, 4); le(1, 2); le(1, 2); le(rate, 4); le(rate * 2, 4); le(2, 2); le(16, 2)
      out.writeBytes("data"); le(samples * 2, 4)
      // i / 2 is integer division, so both bytes of a sample get the same value.
      out.write(ByteArray(samples * 2) { i -> (sin(i / 2 * 0.3) * 60).toInt().toByte() })
    }
    return file
  }

  /** Hosts live for the process, so each test takes its own hostId. */
  private fun prepared(file: File, hostId: Int) {
    assertEquals(true, player("create", hostId = hostId).value)
    // The known duration matches the file length, so the hint and the real length agree.
    player("loadFile", mapOf("path" to file.path, "autoplay" to false, "knownDurationMs" to 5600), hostId)
    idleUntil(30_000) { hasEvent("prepared", hostId) }
    assertEquals(true, player("ensureTimelinePrimed", hostId = hostId).value)
    assertEquals(true, player("isPrepared", hostId = hostId).value)
  }

  @Test
  fun lessonPlaysToTheEnd() {
    prepared(wav(5600), 1)
    player("play", hostId = 1)
    idleUntil(30_000) { hasEvent("playing", 1) && hasEvent("progress", 1) }
    idleUntil(60_000) { hasEvent("finished", 1) }
  }

  @Test
  fun lessonsOnOneHostHaveTheirOwnDurationAndFinishAutoplayedOrShort() {
    assertEquals(true, player("create", hostId = 42).value)
    val lessons = listOf(Triple(8000, 8000, false), Triple(6000, 0, false), Triple(8000, 8000, true), Triple(3000, 0, true))
    for ((millis, hint, autoplay) in lessons) {
      // Events before this index belong to earlier lessons on the same host.
      val from = events.size
      player("loadFile", mapOf("path" to wav(millis).path, "autoplay" to autoplay, "knownDurationMs" to hint), 42)
      val lesson = { events.drop(from).map { it as Map<*, *> }.filter { it["hostId"] == 42 } }
      if (!autoplay) {
        idleUntil(30_000) { lesson().any { it["type"] == "prepared" } }
        player("play", hostId = 42)
      }
      idleUntil(60_000) { lesson().any { it["type"] == "finished" } }
      // With no hint, no event may report 8000, the duration of the earlier 8000 ms lesson.
      if (hint == 0) assertTrue(lesson().none { it["durationMs"] == 8000 || it["positionMs"] == 8000 })
    }
  }

  @Test
  fun seekThatFailsEvenAfterReloadIsAnswered() {
    // The file is shorter than the duration the server gave, so the seek cannot get there.
    assertEquals(true, player("create", hostId = 44).value)
    player("loadFile", mapOf("path" to wav(6000).path, "autoplay" to false, "knownDurationMs" to 20000), 44)
    idleUntil(30_000) { hasEvent("prepared", 44) }
    // The call still answers, with ok false.
    val reply = player("seekToAccurate", mapOf("positionMs" to 15000, "renderFrame" to false), 44).value as Map<*, *>
    assertEquals(false, reply["ok"])
  }

  @Test
  fun seekToAccurateAnswersThePositionReached() {
    prepared(wav(5600), 2)
    val reply = player("seekToAccurate", mapOf("positionMs" to 3000, "renderFrame" to false), 2).value as Map<*, *>
    assertEquals(true, reply["ok"])
    // The position reached may differ from 3000, so a range is allowed.
    assertTrue((reply["positionMs"] as Int) in 2800..3800)
    // getPosition then reports the same position the seek answered.
    assertEquals(reply["positionMs"], player("getPosition", hostId = 2).value)
  }

  @Test
  fun playerViewAttachesToItsHostUntilDisposed() {
    assertEquals(true, player("create", hostId = 7).value)
    val view = engine.createPlatformView(CollegeVideoNativePlugin.VIEW_TYPE, 40, mapOf("hostId" to 7)) as PlayerView
    idle()
    assertNotNull(view.player)
    engine.disposePlatformView(40)
    idle()
    // Disposing the view detaches the host's player from it.
    assertNull(view.player)
  }

  @Test
  fun releaseStopsEventsAndForgetsTheHost() {
    prepared(wav(5600), 3)
    player("play", hostId = 3)
    idleUntil(30_000) { hasEvent("progress", 3) }
    player("release", hostId = 3)
    // A short idle lets events queued before release arrive before counting.
    idle(100)
    val count = events.size
    idle(1000)
    assertEquals(count, events.size)
    // The released host is gone from the map, so play answers no_host.
    assertEquals("no_host", player("play", hostId = 3).errorCode)
    // Unknown methods are answered notImplemented before any host lookup, so the released host
    // does not matter.
    assertTrue(player("noSuchMethod", hostId = 3).notImplemented)
  }
}
