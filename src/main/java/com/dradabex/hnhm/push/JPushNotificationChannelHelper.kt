/*
 * Makes sure a fixed set of notification channels exist on Android 8 and later, each with high
 * importance, vibration, badges and the im_message sound from the app's raw resources. A channel
 * is left unchanged when its sound URI already contains the sound name and it allows badges;
 * otherwise it is deleted and created again with these settings. Once every channel passes that
 * check, calling ensure again changes nothing.
 */
package com.dradabex.hnhm.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log

/** Android 8+ 通知渠道：im_message 音效声 + 角标 */
object JPushNotificationChannelHelper {
    private const val TAG = "JPushNotiChannel"
    /**
     * A new id here creates a new channel rather than changing an existing one.
     */
    const val CHANNEL_ID = "hm_im_message_v2"
    private const val SOUND_NAME = "im_message"
    const val CHANNEL_NAME = "消息通知"

    fun ensure(context: Context) {
        // Notification channels exist only from API 26, so older versions need no setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return
        // An android.resource URI naming res/raw/im_message in this app's own package.
        val soundUri = Uri.parse(
            "android.resource://${context.packageName}/raw/$SOUND_NAME",
        )
        val audioAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // linkedSetOf keeps this order and would drop a repeated id; with these nine ids the
        // logged count is 9.
        val channelIds = linkedSetOf(
            CHANNEL_ID,
            "hm_im_message_v1",
            "JPush_2_0",
            "JPush_2_7",
            "JPush_3_0",
            "JPush_3_7",
            "JPush_4_0",
            "JPush_4_7",
            "JPush",
        )

        for (channelId in channelIds) {
            ensureChannel(nm, channelId, soundUri, audioAttrs)
        }
        Log.i(TAG, "im_message channels ready count=${channelIds.size}")
    }

    private fun ensureChannel(
        nm: NotificationManager,
        channelId: String,
        soundUri: Uri,
        audioAttrs: AudioAttributes,
    ) {
        val existing = nm.getNotificationChannel(channelId)
        // The check is a substring match, so any sound URI containing "im_message" passes.
        val alreadyOk = existing != null &&
            existing.sound?.toString()?.contains(SOUND_NAME) == true &&
            existing.canShowBadge()

        if (alreadyOk) return

        // 已有渠道的声音/角标设置无法修改，只能删除后重建
        if (existing != null) {
            try {
                // A failed delete is only logged, and creation below is still attempted.
                nm.deleteNotificationChannel(channelId)
            } catch (t: Throwable) {
                Log.w(TAG, "delete channel $channelId failed", t)
            }
        }

        val channel = NotificationChannel(
            channelId,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            setSound(soundUri, audioAttrs)
            enableVibration(true)
            enableLights(false)
            setShowBadge(true)
        }
        nm.createNotificationChannel(channel)
    }
}
