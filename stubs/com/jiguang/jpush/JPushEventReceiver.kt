// Stand-in for the Flutter push plugin's receiver (not served here): the app's receiver extends it.
package com.jiguang.jpush

import cn.jpush.android.service.JPushMessageReceiver

open class JPushEventReceiver : JPushMessageReceiver()
