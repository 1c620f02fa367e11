/*
 * Answers the Dart call "getSystemProxy" with a map holding "host" and "port", or with null when
 * no proxy is found. readSystemProxy tries a fixed chain of readers and returns the first map that
 * is not null. Each reader catches any Throwable and logs it, so a failing source falls through to
 * the next one. Every reader builds its result through toProxyMap, which treats a blank host or a
 * port of zero or less as no proxy. The application context is stored on attach and cleared on
 * detach.
 */
package com.dradabex.hnhm.http

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.ProxyInfo
import android.provider.Settings
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 通过 [FlutterPlugin] + [MethodChannel] 向 Dart 侧提供 HTTP 系统代理。
 *
 * 代理来源（读取优先级从高到低）：
 * 1. 系统级：当前活动网络 / 全局 http_proxy / 默认代理
 * 2. JVM 属性：http.proxyHost / http.proxyPort
 * 3. 构建时配置：AndroidManifest meta-data / resources
 */
class HttpProxyPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    companion object {
        const val CHANNEL = "com.dradabex.hnhm/http_proxy"
        private const val TAG = "HttpProxyPlugin"
        /**
         * Used whenever a host is found but its port is missing or unreadable, in the
         * global-setting, JVM, manifest and resource readers.
         */
        private const val DEFAULT_PROXY_PORT = 8888
        private const val META_PROXY_HOST = "HTTP_PROXY_HOST"
        private const val META_PROXY_PORT = "HTTP_PROXY_PORT"
    }

    /**
     * lateinit, so onDetachedFromEngine assumes onAttachedToEngine has already run; the channel is
     * not reset on detach.
     */
    private lateinit var channel: MethodChannel
    private var appContext: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        appContext = null
    }

    /**
     * Only "getSystemProxy" is served; any other method name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getSystemProxy") {
            val context = appContext
            if (context == null) {
                // Without a context the call still succeeds with null, so Dart sees the same
                // result as when no proxy is found.
                result.success(null)
                return
            }
            val proxyMap = readSystemProxy(context)
            if (proxyMap != null) {
                Log.i(TAG, "resolved proxy ${proxyMap["host"]}:${proxyMap["port"]}")
            } else {
                Log.w(TAG, "no system proxy detected")
            }
            result.success(proxyMap)
        } else {
            result.notImplemented()
        }
    }

    /** 按优先级依次读取代理，返回第一个有效结果。 */
    private fun readSystemProxy(context: Context): Map<String, Any>? {
        readActiveNetworkProxy(context)?.let { return it }
        readGlobalHttpProxy(context)?.let { return it }
        readDefaultProxy(context)?.let { return it }
        readJvmProxyProperties()?.let { return it }
        readBuildTimeProxy(context)?.let { return it }
        return null
    }

    /** 优先读取当前活动网络上配置的 HTTP 代理。 */
    private fun readActiveNetworkProxy(context: Context): Map<String, Any>? {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network or no link properties, this returns null without logging, and
            // the chain moves on to the global setting.
            val network = cm.activeNetwork ?: return null
            val linkProperties: LinkProperties = cm.getLinkProperties(network) ?: return null
            val proxy: ProxyInfo? = linkProperties.httpProxy
            if (proxy == null) {
                null
            } else {
                // toProxyMap still filters the result here, so a ProxyInfo with an empty host
                // yields null.
                toProxyMap(proxy.host, proxy.port)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "readActiveNetworkProxy failed", e)
            null
        }
    }

    /** 全局设置 http_proxy（host:port 形式）。 */
    private fun readGlobalHttpProxy(context: Context): Map<String, Any>? {
        return try {
            // If the setting is absent, orEmpty turns it into "", which parseHostPortString
            // rejects.
            val raw = Settings.Global.getString(context.contentResolver, "http_proxy")
                ?.trim()
                .orEmpty()
            parseHostPortString(raw)
        } catch (e: Throwable) {
            Log.w(TAG, "readGlobalHttpProxy failed", e)
            null
        }
    }

    @Suppress("DEPRECATION")
    private fun readDefaultProxy(context: Context): Map<String, Any>? {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val proxy = cm.defaultProxy ?: return null
            toProxyMap(proxy.host, proxy.port)
        } catch (e: Throwable) {
            Log.w(TAG, "readDefaultProxy failed", e)
            null
        }
    }

    /**
     * An unparseable port falls back to the default; for example, http.proxyPort = "abc" gives
     * port 8888.
     */
    private fun readJvmProxyProperties(): Map<String, Any>? {
        return try {
            val host = System.getProperty("http.proxyHost")?.trim().orEmpty()
            if (host.isEmpty()) {
                null
            } else {
                val port = System.getProperty("http.proxyPort")?.trim()?.toIntOrNull()
                    ?: DEFAULT_PROXY_PORT
                toProxyMap(host, port)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "readJvmProxyProperties failed", e)
            null
        }
    }

    /** 构建时注入的代理：先 Manifest meta-data，再资源。 */
    private fun readBuildTimeProxy(context: Context): Map<String, Any>? {
        // Resources are consulted only when the manifest reader returns null, including when the
        // manifest lookup throws.
        return readManifestProxy(context) ?: readResourceProxy(context)
    }

    private fun readManifestProxy(context: Context): Map<String, Any>? {
        return try {
            val app = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA,
            )
            val meta = app.metaData ?: return null
            val host = meta.getString(META_PROXY_HOST)?.trim().orEmpty()
            if (host.isEmpty()) {
                null
            } else {
                // Bundle.getInt returns the default when the entry is missing or not stored as an
                // integer, so a manifest with only the host yields port 8888.
                val port = meta.getInt(META_PROXY_PORT, DEFAULT_PROXY_PORT)
                toProxyMap(host, port)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "readManifestProxy failed", e)
            null
        }
    }

    private fun readResourceProxy(context: Context): Map<String, Any>? {
        return try {
            // getIdentifier looks the resource up by name at runtime and returns 0 when no such
            // resource exists, which ends this reader.
            val hostId = context.resources.getIdentifier(
                "http_proxy_host",
                "string",
                context.packageName,
            )
            if (hostId == 0) return null
            val host = context.getString(hostId).trim()
            if (host.isEmpty()) return null
            val portId = context.resources.getIdentifier(
                "http_proxy_port",
                "integer",
                context.packageName,
            )
            // A missing port resource falls back to the default port instead of rejecting the
            // host.
            val port = if (portId != 0) context.resources.getInteger(portId) else DEFAULT_PROXY_PORT
            toProxyMap(host, port)
        } catch (e: Throwable) {
            Log.w(TAG, "readResourceProxy failed", e)
            null
        }
    }

    private fun parseHostPortString(raw: String): Map<String, Any>? {
        if (raw.isEmpty() || raw == ":0" || raw.startsWith(":")) return null
        val separator = raw.lastIndexOf(':')
        if (separator <= 0 || separator >= raw.length - 1) return null
        val host = raw.substring(0, separator).trim()
        val port = raw.substring(separator + 1).trim().toIntOrNull() ?: DEFAULT_PROXY_PORT
        return toProxyMap(host, port)
    }

    /**
     * The host is trimmed before the checks, so a host of only spaces counts as empty and yields
     * null.
     */
    private fun toProxyMap(host: String?, port: Int): Map<String, Any>? {
        val normalizedHost = host?.trim().orEmpty()
        if (normalizedHost.isEmpty() || port <= 0) return null
        return mapOf(
            "host" to normalizedHost,
            "port" to port,
        )
    }
}
