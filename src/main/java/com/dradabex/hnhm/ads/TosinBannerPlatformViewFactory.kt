/*
 * Builds a TosinBannerPlatformView for each platform view Flutter creates, with creation args
 * decoded by StandardMessageCodec and the same activityProvider handed to every view.
 */
package com.dradabex.hnhm.ads

import android.app.Activity
import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

internal class TosinBannerPlatformViewFactory(
    private val messenger: BinaryMessenger,
    private val activityProvider: () -> Activity?,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        TosinBannerPlatformView(context, viewId, args, activityProvider)
}
