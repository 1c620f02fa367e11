// Stand-in for the JPush client's message receiver (the push client is not served here). A push
// broadcast (action cn.jpush.android.intent.RECEIVE_MESSAGE) names its kind in the extra "kind":
// "notification_arrived", "notification_opened" or "message", with the extras "title",
// "content" and "extras" (a JSON object string).
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != ACTION_RECEIVE_MESSAGE) return
    val title = intent.getStringExtra("title")
    val content = intent.getStringExtra("content")
    val extras = intent.getStringExtra("extras")
    when (intent.getStringExtra("kind")) {
      "notification_arrived" -> onNotifyMessageArrived(context, NotificationMessage(title, content, extras))
      "notification_opened" -> onNotifyMessageOpened(context, NotificationMessage(title, content, extras))
      "message" -> onMessage(context, CustomMessage(content, title, extras))
    }
  }

  open fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {}

  open fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {}

  open fun onMessage(context: Context, customMessage: CustomMessage) {}

  companion object {
    const val ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE"
  }
}
