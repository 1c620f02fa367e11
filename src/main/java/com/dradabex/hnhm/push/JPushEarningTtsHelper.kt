/*
 * Speaks earning announcements aloud through Android TextToSpeech. Push payloads and Flutter calls
 * both keep only the user-earning type with non-blank text, then pass it to speak, which drops a
 * repeat of the same text within 3 seconds and moves the rest onto the main thread. The engine is
 * created on first use and kept in shared fields; while it initialises, only the newest requested
 * text is held and spoken once initialisation succeeds. Every utterance stops current speech and
 * flushes the queue.
 */
package com.dradabex.hnhm.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.util.Log
import java.util.Locale

/** 极光推送收益播报 TTS。 */
object JPushEarningTtsHelper {
    private const val TAG = "JPushEarningTts"

    /**
     * Engine creation, the pending-text handoff and speaking all run inside posts to this
     * main-looper handler, so those steps happen one at a time in posting order.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    /**
     * True from engine construction until its init callback runs; while set, requests only update
     * pendingText.
     */
    private var initPending = false
    /**
     * Holds at most one text, so of several requests made during initialisation only the last is
     * spoken.
     */
    private var pendingText: String? = null
    /**
     * These two fields are read and written on the caller's thread before the post, unlike the
     * engine fields.
     */
    private var lastSpokenText = ""
    private var lastSpokenAt = 0L

    fun handlePushPayload(context: Context, raw: Any?) {
        val payload = JPushEarningTtsPayloadUtil.parse(raw)
        // Payloads of any other type, including unparseable ones that yield a default payload, are
        // only logged.
        if (!payload.isUserEarning) {
            Log.i(TAG, "skip bizType=${payload.type}")
            return
        }

        val content = payload.content.trim()
        if (content.isEmpty()) {
            Log.i(TAG, "USER_EARNING content empty, skip tts")
            return
        }

        speak(context.applicationContext, content)
    }

    /** Flutter 触发 */
    fun speakText(context: Context, bizType: String, text: String) {
        // Trimming and upper-casing make " user_earning " and "USER_EARNING" compare the same
        // against TYPE_USER_EARNING.
        val type = bizType.trim().uppercase(Locale.ROOT)
        if (type != JPushEarningPayload.TYPE_USER_EARNING) {
            Log.i(TAG, "speakText skip bizType=$bizType")
            return
        }
        val content = text.trim()
        if (content.isEmpty()) {
            Log.i(TAG, "speakText content empty, skip tts")
            return
        }
        speak(context.applicationContext, content)
    }

    private fun speak(context: Context, text: String) {
        val content = text.trim()
        if (content.isEmpty()) return

        // 3 秒内相同内容不重复播报
        val now = System.currentTimeMillis()
        // The window runs from the last accepted text: "A" at 1000 ms is spoken, "A" at 3500 ms is
        // dropped without moving lastSpokenAt, and "A" at 4100 ms is spoken again.
        if (content == lastSpokenText && now - lastSpokenAt < 3000) return
        lastSpokenText = content
        lastSpokenAt = now

        mainHandler.post {
            val engine = tts
            // An engine still initialising is not ready to speak; the text waits in pendingText.
            if (engine != null && !initPending) {
                doSpeak(engine, content)
                return@post
            }

            if (initPending) {
                // Replaces any earlier waiting text instead of queueing it.
                pendingText = content
                return@post
            }

            initPending = true
            pendingText = content
            tts = TextToSpeech(context) { status ->
                initPending = false
                if (status != TextToSpeech.SUCCESS) {
                    Log.e(TAG, "TextToSpeech init failed status=$status")
                    pendingText = null
                    // The failed engine is let go, so the next announcement creates a new one.
                    // Posted, because a failure can be reported inside the constructor, before tts
                    // is set.
                    mainHandler.post {
                        tts?.shutdown()
                        tts = null
                    }
                    return@TextToSpeech
                }
                configureVoice()
                // Falls back to this call's text when pendingText is null.
                val toSpeak = pendingText ?: content
                pendingText = null
                // tts can still be null if the callback runs before the constructor returns, in
                // which case nothing is spoken.
                doSpeak(tts ?: return@TextToSpeech, toSpeak)
            }
        }
    }

    private fun configureVoice() {
        val engine = tts ?: return
        val zhCn = Locale.SIMPLIFIED_CHINESE
        // If the simplified-Chinese locale lacks data or support, plain Chinese is tried; that
        // second result is not checked.
        val result = engine.setLanguage(zhCn)
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            engine.setLanguage(Locale.CHINESE)
        }
        engine.setSpeechRate(0.9f)
        engine.setPitch(1.05f)

        val voice = pickPreferredChineseVoice(engine)
        if (voice != null) {
            engine.voice = voice
            Log.i(TAG, "voice=${voice.name}")
        }
    }

    private fun pickPreferredChineseVoice(engine: TextToSpeech): Voice? {
        val all = engine.voices ?: return null
        val chinese = all.filter { it.locale.language.startsWith("zh") }
        // Keys are tried in order against lower-cased voice names, so a voice containing "xiaoyi"
        // is taken only when none contains "xiaoyan" or "xiaoxiao".
        val preferredNames = listOf("xiaoyan", "xiaoxiao", "xiaoyi", "female", "zh-cn")
        for (key in preferredNames) {
            val matched = chinese.firstOrNull { it.name.lowercase(Locale.US).contains(key) }
            if (matched != null) return matched
        }
        // Without any name match the first Chinese voice is used; with no Chinese voice this is
        // null and configureVoice keeps the engine's default voice.
        return chinese.firstOrNull()
    }

    private fun doSpeak(engine: TextToSpeech, text: String) {
        // Stopping first and using QUEUE_FLUSH make the new announcement cut off the previous one
        // instead of waiting behind it.
        engine.stop()
        val id = "jpush_earning_${System.currentTimeMillis()}"
        val result = engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
        Log.i(TAG, "speak len=${text.length} result=$result")
    }
}
