// Stand-in helpers of the Tosin ad SDK (an ad service, not rebuilt here): what an ad shows is plain
// placeholder art, and every answer arrives on the main looper.
package com.teltalor.sdk.loadAd

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import com.teltalor.sdk.loadAd.model.AdError

internal val mainHandler = Handler(Looper.getMainLooper())

/**
 * Answers a load on the main looper: a slot id is a number, and a blank or non-numeric one is
 * unknown to the ad service.
 */
internal fun answerLoad(codeId: String, onFail: (AdError) -> Unit, onLoaded: () -> Unit) {
  mainHandler.post {
    if (codeId.isNotBlank() && codeId.all { it.isDigit() }) onLoaded() else onFail(AdError("unknown slot '$codeId'"))
  }
}

/** One solid block with a readable word on it. */
internal fun placeholder(context: Context, color: Int, word: String): TextView =
  TextView(context).apply {
    text = word
    gravity = Gravity.CENTER
    setTextColor(Color.WHITE)
    setBackgroundColor(color)
  }

internal fun dpToPx(context: Context, dp: Int): Int =
  (dp * context.resources.displayMetrics.density).toInt()
