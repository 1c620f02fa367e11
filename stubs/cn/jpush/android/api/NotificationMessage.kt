// Stand-in for the JPush client's notification message (the push client is not served here).
package cn.jpush.android.api

class NotificationMessage(
  @JvmField var notificationTitle: String? = null,
  @JvmField var notificationContent: String? = null,
  @JvmField var notificationExtras: String? = null,
)
