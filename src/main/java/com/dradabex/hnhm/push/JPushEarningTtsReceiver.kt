/*
 * Receives JPush notification and custom-message events, rebuilds each as a key-value payload, and
 * hands it to the earning TTS helper. Arriving notifications whose type is not user earning also
 * raise the launcher badge by one, so earning pushes are spoken without adding to the badge.
 * Extras arrive as JSON text and are parsed into a map stored both flattened at the top of
 * "extras" and whole under "cn.jpush.android.EXTRA".
 */
package com.dradabex.hnhm.push

import android.content.Context
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage
import com.jiguang.jpush.JPushEventReceiver

class JPushEarningTtsReceiver : JPushEventReceiver() {

    override fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {
        // Calling super first keeps the base receiver's handling of each event.
        super.onNotifyMessageArrived(context, message)
        val payload = buildNotificationPayload(message)
        // The payload is parsed here for the badge decision and parsed again inside
        // handlePushPayload.
        val parsed = JPushEarningTtsPayloadUtil.parse(payload)
        if (!parsed.isUserEarning) {
            AppLauncherBadgeHelper.increment(context, 1)
        }
        JPushEarningTtsHelper.handlePushPayload(context, payload)
    }

    override fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {
        super.onNotifyMessageOpened(context, message)
        // Opening a notification asks to speak again; the helper drops it if the same text was
        // accepted under 3 seconds earlier.
        JPushEarningTtsHelper.handlePushPayload(context, buildNotificationPayload(message))
    }

    override fun onMessage(context: Context, customMessage: CustomMessage) {
        super.onMessage(context, customMessage)
        JPushEarningTtsHelper.handlePushPayload(
            context,
            linkedMapOf(
                "message" to customMessage.message,
                "alert" to customMessage.title,
                "content" to customMessage.message,
                "extras" to buildExtras(customMessage.extra),
            ),
        )
    }

    private fun buildNotificationPayload(message: NotificationMessage): Map<String, Any?> {
        return linkedMapOf(
            "title" to message.notificationTitle,
            "alert" to message.notificationContent,
            "content" to message.notificationContent,
            "extras" to buildExtras(message.notificationExtras),
        )
    }

    private fun buildExtras(raw: String?): Map<String, Any?> {
        // Missing or malformed extras give an empty map.
        val parsed = JPushEarningTtsPayloadUtil.parseJsonMap(raw)
        return linkedMapOf<String, Any?>().apply {
            putAll(parsed)
            // Added after putAll, so an extras key with this same name is replaced by the whole
            // map.
            put("cn.jpush.android.EXTRA", parsed)
        }
    }
}
