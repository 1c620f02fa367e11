/*
 * Builds a TosinNativeFeedPlatformView for each platform view Flutter creates, decoding creation
 * args with StandardMessageCodec and passing along the messenger that each view uses to open its
 * height-report channel.
 */
package com.dradabex.hnhm.ads

import android.app.Activity
import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

internal class TosinNativeFeedPlatformViewFactory(
    private val messenger: BinaryMessenger,
    private val activityProvider: () -> Activity?,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        TosinNativeFeedPlatformView(context, messenger, viewId, args, activityProvider)
}
