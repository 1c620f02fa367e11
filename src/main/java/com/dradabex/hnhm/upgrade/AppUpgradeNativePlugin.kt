/*
 * Exposes a Flutter method channel that Dart code uses to open a URL through a browser chooser,
 * open this app's store listing, get a downloads directory and install a downloaded APK. Every
 * handler that needs the foreground activity reads the `activity` field, which the ActivityAware
 * callbacks set and clear, and answers "no_activity" while it is null. On Android O and later,
 * installing without the install-unknown-apps permission sends the user to the system settings
 * page. The pending Result and APK path are parked in fields until onActivityResult picks them up
 * and finishes through startApkInstall. jumpYingYongBao falls back to openUrl when the matching
 * store app does not resolve.
 */
package com.dradabex.hnhm.upgrade

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.io.File

class AppUpgradeNativePlugin : FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
    companion object {
        const val CHANNEL = "com.dradabex.hnhm/app_upgrade"
        private const val TAG = "AppUpgradeNative"
        private const val TX_APP_STORE_WX_DOWNLOAD_URL = "https://a.app.qq.com/o/simple.jsp?pkgname=com.dradabex.hnhm"
        private const val YING_YONG_BAO_PACKAGE = "com.tencent.android.qqdownloader"
        private const val MIME_APK = "application/vnd.android.package-archive"
        /**
         * Request code that ties the settings page's return to onActivityResult; results carrying
         * any other code are left to other listeners.
         */
        private const val REQ_UNKNOWN_SOURCES = 41001
    }

    private lateinit var channel: MethodChannel
    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null

    /**
     * A non-null value means a permission round trip is in progress; it is answered and cleared in
     * onActivityResult.
     */
    private var pendingInstallResult: Result? = null
    private var pendingApkPath: String? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        activity = binding.activity
        // This registration is what lets onActivityResult see the return from the settings page;
        // both detach paths remove it again.
        binding.addActivityResultListener(this)
    }

    /**
     * Until reattachment, calls that need the activity fail with no_activity.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "openUrl" -> {
                // A missing or blank url becomes "" and is then rejected by openUrl with
                // invalid_url.
                val url = call.argument<String>("url")?.trim().orEmpty()
                openUrl(url, result)
            }
            "jumpYingYongBao" -> {
                jumpYingYongBao(result)
            }
            "getDownloadDir" -> {
                val act = activity
                if (act == null) {
                    result.error("no_activity", "Activity 不可用", null)
                    return
                }
                // The app-specific external downloads folder; getExternalFilesDir returns null
                // when shared storage is unavailable.
                val dir = act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                if (dir == null) {
                    result.error("no_dir", "无法获取下载目录", null)
                    return
                }
                // Created on demand so the caller can write the download straight into the
                // returned path.
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                result.success(dir.absolutePath)
            }
            "installApk" -> {
                val path = call.argument<String>("path")?.trim().orEmpty()
                if (path.isEmpty()) {
                    result.error("invalid_path", "APK 路径为空", null)
                    return
                }
                installApk(path, result)
            }
            else -> result.notImplemented()
        }
    }

    // 从“安装未知应用”设置页返回后，继续之前挂起的安装
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning true marks the result as consumed; false passes other request codes on.
        if (requestCode != REQ_UNKNOWN_SOURCES) return false

        // Both pending fields are cleared before any early return, so a later installApk is not
        // rejected as busy. resultCode is not checked, so the install is attempted whatever the
        // user did on the settings page.
        val apkPath = pendingApkPath
        val pending = pendingInstallResult
        pendingInstallResult = null
        pendingApkPath = null
        if (apkPath.isNullOrEmpty() || pending == null) return true

        val act = activity
        if (act == null) {
            pending.error("no_activity", "Activity 不可用", null)
            return true
        }

        startApkInstall(act, File(apkPath), pending)
        return true
    }

    private fun installApk(path: String, result: Result) {
        val act = activity
        if (act == null) {
            result.error("no_activity", "Activity 不可用", null)
            return
        }
        val apkFile = File(path)
        // A zero-length file counts as missing, for example a download that created the file but
        // wrote no bytes.
        if (!apkFile.exists() || apkFile.length() <= 0L) {
            result.error("missing_apk", "APK 不存在", null)
            return
        }
        // Below O this check is skipped and installation starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val canInstall = act.packageManager.canRequestPackageInstalls()
            if (!canInstall) {
                // Only one settings round trip is allowed at a time; a second call is refused
                // instead of overwriting the first caller's Result, which would then never be
                // answered.
                if (pendingInstallResult != null) {
                    result.error("busy", "正在请求安装权限", null)
                    return
                }
                pendingApkPath = path
                pendingInstallResult = result
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                // A package: URI opens the settings page for this app alone rather than the list
                // of all apps.
                intent.data = Uri.parse("package:${act.packageName}")
                // The outcome arrives through the ActivityResultListener registered when the
                // activity attached.
                @Suppress("DEPRECATION")
                act.startActivityForResult(intent, REQ_UNKNOWN_SOURCES)
                return
            }
        }
        startApkInstall(act, apkFile, result)
    }

    private fun startApkInstall(act: Activity, apkFile: File, result: Result) {
        try {
            // The authority is built as "<packageName>.fileprovider" and must match a FileProvider
            // registered under that name; otherwise getUriForFile throws and the call ends as
            // install_failed.
            val apkUri: Uri =
                FileProvider.getUriForFile(act, "${act.packageName}.fileprovider", apkFile)

            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Grants the installer read access to the content URI, which it could not open
            // otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(apkUri, MIME_APK)
            act.startActivity(intent)
            // true only means the system installer was launched, not that installation finished.
            result.success(true)
        } catch (t: Throwable) {
            Log.e(TAG, "install apk failed", t)
            result.error("install_failed", t.message, null)
        }
    }

    private fun jumpYingYongBao(result: Result) {
        val act = activity
        if (act == null) {
            result.error("no_activity", "Activity 不可用", null)
            return
        }
        try {
            // A market link for this app's own package, used to look for YING_YONG_BAO_PACKAGE
            // among the activities that handle it.
            val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${act.packageName}"))
            val resolveInfo = act.packageManager.queryIntentActivities(marketIntent, 0).find {
                it.activityInfo.packageName == YING_YONG_BAO_PACKAGE
            }
            if (resolveInfo != null) {
                // Pinning the package skips the chooser and any other market app.
                marketIntent.setPackage(resolveInfo.activityInfo.packageName)
                act.startActivity(marketIntent)
                result.success(true)
            } else {
                // openUrl sends its own reply on result, so nothing more is reported here.
                openUrl(TX_APP_STORE_WX_DOWNLOAD_URL, result)
            }
        } catch (t: Throwable) {
            Log.e(TAG, "jumpYingYongBao failed", t)
            result.error("yyb_failed", t.message, null)
        }
    }

    private fun openUrl(url: String, result: Result) {
        val act = activity
        if (act == null) {
            result.error("no_activity", "Activity 不可用", null)
            return
        }
        // Trimmed here as well because jumpYingYongBao passes its constant in directly, bypassing
        // the trim in onMethodCall.
        val finalUrl = url.trim()
        if (finalUrl.isEmpty()) {
            result.error("invalid_url", "链接无效", null)
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl))
            intent.addCategory(Intent.CATEGORY_BROWSABLE)

            // MATCH_ALL turns off the platform's filtering of results, so any installed handler
            // counts; an empty list gives no_browser instead of a failed startActivity.
            val resolved = act.packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)
            if (resolved.isEmpty()) {
                result.error("no_browser", "找不到浏览器", null)
                return
            }
            // The chooser asks each time, even when a default browser is set.
            act.startActivity(Intent.createChooser(intent, "请选择浏览器打开"))
            result.success(true)
        } catch (t: Throwable) {
            Log.e(TAG, "openUrl failed", t)
            result.error("open_url_failed", t.message, null)
        }
    }
}
