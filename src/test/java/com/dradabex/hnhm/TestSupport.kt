package com.dradabex.hnhm

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** One reply of a method call, as the Dart side receives it. */
class Reply : MethodChannel.Result {
  var done = false
  var value: Any? = null
  var errorCode: String? = null
  var notImplemented = false

  override fun success(result: Any?) {
    check(!done) { "replied twice" }
    done = true
    value = result
  }

  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    check(!done) { "replied twice" }
    done = true
    this.errorCode = errorCode
  }

  override fun notImplemented() {
    check(!done) { "replied twice" }
    done = true
    notImplemented = true
  }
}

fun launchApp(): ActivityController<MainActivity> =
  Robolectric.buildActivity(MainActivity::class.java).setup()

val ActivityController<MainActivity>.engine: FlutterEngine
  get() = get().flutterEngine

/** Runs the main looper's tasks due within ms. */
fun idle(ms: Long = 0) {
  shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

/** Advances the main looper until done holds, letting other threads work between steps. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
  var waited = 0L
  while (!done() && waited < timeoutMs) {
    idle(10)
    Thread.sleep(2)
    waited += 10
  }
  check(done()) { "condition not reached in ${timeoutMs}ms" }
}

/** Invokes a method as Dart does and runs the looper until it is answered. */
fun FlutterEngine.call(channel: String, method: String, args: Any? = null, timeoutMs: Long = 10_000): Reply {
  val reply = Reply()
  invokeMethod(channel, method, args, reply)
  idleUntil(timeoutMs) { reply.done }
  return reply
}
