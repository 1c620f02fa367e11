package com.dradabex.hnhm.college

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.media3.ui.PlayerView
import com.dradabex.hnhm.R
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/** 课程播放器 PlatformView：创建参数中的 hostId 指定渲染哪个 [CollegeExoPlayerHost]。 */
class CollegeVideoNativePlugin : FlutterPlugin {
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    binding.platformViewRegistry.registerViewFactory(VIEW_TYPE, PlayerViewFactory())
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

  private class PlayerViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
      CollegePlayerPlatformView(context, ((args as? Map<*, *>)?.get("hostId") as? Number)?.toInt())
  }

  /**
   * The inflated PlayerView is handed to the host on creation and taken back on dispose. The host
   * is looked up again on dispose, since it may have been released meanwhile.
   */
  private class CollegePlayerPlatformView(context: Context, private val hostId: Int?) : PlatformView {
    private val playerView =
      LayoutInflater.from(context).inflate(R.layout.college_exo_player_view, null) as PlayerView

    init {
      hostId?.let { CollegeExoPlayerPlugin.host(it) }?.attachPlayerView(playerView)
    }

    override fun getView(): View = playerView

    override fun dispose() {
      hostId?.let { CollegeExoPlayerPlugin.host(it) }?.detachPlayerView(playerView)
    }
  }

  companion object {
    const val VIEW_TYPE = "com.dradabex.hnhm/college_exo_player_view"
  }
}
