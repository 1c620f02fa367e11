// Stand-in for the JPush client's API (the push client is not served here). The badge is the
// device launcher's part: this plain stand-in only logs the number.
package cn.jpush.android.api

import android.content.Context
import android.util.Log

object JPushInterface {
  @JvmStatic
  fun setBadgeNumber(context: Context, number: Int) {
    Log.i("JPushInterface", "setBadgeNumber $number package=${context.packageName}")
  }
}
