/*
 * Builds a new TosinShortVideoPlatformView for each Flutter platform-view request, passing along
 * the shared activity provider and ignoring the creation args; the messenger is only stored.
 */
package com.dradabex.hnhm.ads

import android.app.Activity
import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * 短视频 PlatformView 工厂。
 */
internal class TosinShortVideoPlatformViewFactory(
    @Suppress("UNUSED_PARAMETER") private val messenger: BinaryMessenger,
    private val activityProvider: () -> Activity?,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
  override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
      TosinShortVideoPlatformView(context, viewId, activityProvider)
}
