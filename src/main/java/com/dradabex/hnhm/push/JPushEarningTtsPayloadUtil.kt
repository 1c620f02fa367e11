/*
 * Turns a loosely shaped push payload, given as a map, a JSONObject or JSON text, into a
 * JPushEarningPayload holding a type and a content string. parse copies the root into a mutable
 * map, then replaces each container under a nested key that can be read as a record with that map,
 * so later lookups can look inside it. Type and content are each the first non-blank value among
 * ordered candidate keys, searched at the top level first and then in each nested container in
 * nestedKeys order. Input that cannot be read as a record gives a default payload.
 */
package com.dradabex.hnhm.push

import org.json.JSONObject

object JPushEarningTtsPayloadUtil {

    /**
     * Order is priority: when both "bizType" and "type" hold non-blank values, "bizType" wins.
     */
    private val typeKeys = listOf("bizType", "type", "msgType", "messageType", "pushType")
    private val contentKeys = listOf(
        "content", "alert", "body", "message", "msg",
        "notificationContent", "text", "desc",
    )
    /**
     * Containers are searched in this order, and only one level below the root.
     */
    private val nestedKeys = listOf("extras", "extra", "data", "payload", "custom")

    fun parse(raw: Any?): JPushEarningPayload {
        val root = toRecord(raw) ?: return JPushEarningPayload()
        // root is a fresh map built by toRecord, so rewriting its entries leaves the caller's
        // input unchanged.
        normalizeNestedJsonStrings(root)
        return JPushEarningPayload(
            type = pickType(root),
            content = pickContent(root),
        )
    }

    private fun normalizeNestedJsonStrings(root: MutableMap<String, Any?>) {
        for (key in nestedKeys) {
            // A nested value that is not a record, such as plain text, stays in place and is
            // skipped by the lookups.
            val nested = toRecord(root[key]) ?: continue
            root[key] = nested
        }
    }

    private fun pickType(root: Map<String, Any?>): String {
        val direct = pickStringByKeys(root, typeKeys)
        // A top-level match beats any nested one: content "A" at the root and "B" under extras
        // gives "A".
        if (direct.isNotEmpty()) return direct
        return pickFromNestedMaps(root, typeKeys)
    }

    private fun pickContent(root: Map<String, Any?>): String {
        val direct = pickStringByKeys(root, contentKeys)
        if (direct.isNotEmpty()) return direct
        return pickFromNestedMaps(root, contentKeys)
    }

    private fun pickFromNestedMaps(root: Map<String, Any?>, keys: List<String>): String {
        for (key in nestedKeys) {
            val nested = toRecord(root[key]) ?: continue
            val value = pickStringByKeys(nested, keys)
            if (value.isNotEmpty()) return value
        }
        return ""
    }

    private fun pickStringByKeys(dict: Map<String, Any?>, keys: List<String>): String {
        for (key in keys) {
            // A blank value counts as missing, so "content": "  " falls through to "alert".
            val value = stringValue(dict[key]).trim()
            if (value.isNotEmpty()) return value
        }
        return ""
    }

    private fun stringValue(value: Any?): String {
        // A JSON null counts as absent, like a missing key.
        if (value == null || value == JSONObject.NULL) return ""
        // Any other value is stringified, so a numeric value 1 becomes "1".
        return value.toString()
    }

    private fun toRecord(raw: Any?): MutableMap<String, Any?>? {
        if (raw == null) return null
        when (raw) {
            is Map<*, *> -> {
                val record = linkedMapOf<String, Any?>()
                for ((key, value) in raw) {
                    // Entries with a null key are dropped; any other key is stored under its
                    // toString form.
                    if (key == null) continue
                    record[key.toString()] = value
                }
                return record
            }
            // A nested object of a JSON string payload is read through its text.
            is JSONObject -> return parseJsonMap(raw.toString())
            is String -> {
                val trimmed = raw.trim()
                if (trimmed.isEmpty()) return null
                // Text starting with "[" also reaches parseJsonMap, where JSONObject cannot read
                // an array, so the result is an empty map rather than null.
                if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                    return parseJsonMap(trimmed)
                }
            }
        }
        // Numbers, non-JSON text and other types are not records.
        return null
    }

    /**
     * This never throws: blank or malformed input gives an empty map. Values stay org.json types;
     * toRecord reads a nested JSONObject as a map of its own.
     */
    fun parseJsonMap(raw: String?): MutableMap<String, Any?> {
        val record = linkedMapOf<String, Any?>()
        if (raw.isNullOrBlank()) return record
        return try {
            val json = JSONObject(raw)
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // opt keeps JSON nulls as JSONObject.NULL, which stringValue later treats as
                // empty.
                record[key] = json.opt(key)
            }
            record
        } catch (_: Exception) {
            record
        }
    }
}
