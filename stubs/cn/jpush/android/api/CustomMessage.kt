// Stand-in for the JPush client's custom (in-app) message (the push client is not served here).
package cn.jpush.android.api

class CustomMessage(
  @JvmField var message: String? = null,
  @JvmField var title: String? = null,
  @JvmField var extra: String? = null,
)
