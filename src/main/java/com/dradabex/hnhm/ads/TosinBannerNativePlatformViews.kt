/*
 * Provides helpers shared by the banner and native feed platform views: pixel to dp conversion,
 * finding the Activity behind a wrapped Context, and reading creation arguments. It also registers
 * the two view factories under the type ids defined by TosinAdNativePlugin.
 */
package com.dradabex.hnhm.ads

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

/**
 * Truncates and never returns less than 1. For example, 301px at density 3 gives 100. A density of
 * zero or less falls back to the raw pixels.
 */
internal fun pxToDp(context: Context, px: Float): Int {
    val density = context.resources.displayMetrics.density
    return if (density <= 0f) {
        px.toInt().coerceAtLeast(1)
    } else {
        (px / density).toInt().coerceAtLeast(1)
    }
}

/**
 * Unwraps the ContextWrapper chain. It returns null if no Activity is found.
 */
internal fun Context.resolveActivity(): Activity? {
    var ctx: Context? = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

/**
 * Args that are not a map, a missing slotId, or a blank one all give the fallback. Otherwise the
 * trimmed value is returned.
 */
internal fun readSlotId(args: Any?, fallback: String): String {
    val map = args as? Map<*, *> ?: return fallback
    return map["slotId"]?.toString()?.trim()?.ifEmpty { fallback } ?: fallback
}

/** 读取 key 对应的数值，仅当大于 1 时返回。 */
internal fun Map<*, *>?.readOptionalFloat(key: String): Float? {
    val raw = this?.get(key) ?: return null
    val value =
        when (raw) {
            is Number -> raw.toFloat()
            else -> raw.toString().toFloatOrNull()
        }
    // Strings are parsed as well, so "320" gives 320f, while "0.5", "1" or text that cannot be
    // parsed give null.
    return value?.takeIf { it > 1f }
}

/** 读取 fixedHeight，仅当大于 1 时返回。 */
internal fun Map<*, *>?.readFixedHeight(): Float? {
    val raw = this?.get("fixedHeight") ?: return null
    val value =
        when (raw) {
            is Number -> raw.toFloat()
            else -> raw.toString().toFloatOrNull()
        }
    return value?.takeIf { it > 1f }
}

/** 注册横幅与信息流 PlatformView。 */
fun registerTosinBannerNativePlatformViews(
    registry: PlatformViewRegistry,
    messenger: BinaryMessenger,
    activityProvider: () -> Activity?,
) {
    // Both factories get the same messenger and Activity provider.
    registry.registerViewFactory(
        TosinAdNativePlugin.BANNER_PLATFORM_VIEW_TYPE,
        TosinBannerPlatformViewFactory(messenger, activityProvider),
    )
    registry.registerViewFactory(
        TosinAdNativePlugin.NATIVE_FEED_PLATFORM_VIEW_TYPE,
        TosinNativeFeedPlatformViewFactory(messenger, activityProvider),
    )
}
