/*
 * Shared validators for caller-supplied text and JSON, all failing with IllegalArgumentException.
 * checkTitle and checkText reject oversized, badly paired or control-character strings, and
 * snapshotSchema walks a JSON tree under a unit budget and depth limit before returning its
 * serialized text.
 */
package com.talvivel.sdk

import java.math.BigDecimal
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject

internal fun checkTitle(value: String) {
    // A title allows at most 120 code points, 240 UTF-16 units and 480 UTF-8 bytes, so any one of
    // these limits can be the one that fails.
    require(!value.isBlank() && value.length <= 240 && value.codePointCount(0, value.length) <= 120)
    checkText(value, maxBytes = 480, multiline = false)
}

/** Checks the UTF-8 size, surrogate pairing and control characters of [value]. */
internal fun checkText(value: String, maxBytes: Int, multiline: Boolean = true) {
    require(value.length <= maxBytes && value.toByteArray(Charsets.UTF_8).size <= maxBytes) {
        "Text exceeds $maxBytes UTF-8 bytes"
    }
    var index = 0
    while (index < value.length) {
        val c = value[index++]
        when {
            Character.isHighSurrogate(c) -> {
                // A high surrogate must be followed at once by a low one, and the index skips past
                // it; a high surrogate at the end fails.
                require(index < value.length && Character.isLowSurrogate(value[index++]))
            }
            Character.isLowSurrogate(c) -> throw IllegalArgumentException("Failed requirement.")
            // isISOControl also matches DEL and U+0080 to U+009F; tab, CR and LF pass only when
            // multiline is true.
            Character.isISOControl(c) && (!multiline || c !in "\t\r\n") ->
                throw IllegalArgumentException("Failed requirement.")
        }
    }
}

/** Validates [value] against size and nesting limits and returns its JSON text. */
internal fun snapshotSchema(
    value: JSONObject,
    maxBytes: Int = 16_384,
    allowEmpty: Boolean = false,
): String {
    require(allowEmpty || value.length() > 0)
    var remaining = maxBytes
    // Every node costs one unit and every string or key its length, so {"a":"bc"} uses 1 + 1 + 1 +
    // 2 = 5 units.
    fun countUnits(n: Int) {
        require(n <= remaining)
        remaining -= n
    }
    fun visit(node: Any?, depth: Int) {
        countUnits(1)
        when (node) {
            null, JSONObject.NULL, is Boolean -> Unit
            is String -> countUnits(node.length)
            is Byte, is Short, is Int, is Long -> Unit
            is Double -> require(node.isFinite())
            is Float -> require(node.isFinite())
            is BigInteger -> require(node.bitLength() <= 1024 && node.toDouble().isFinite())
            is BigDecimal -> require(node.precision() <= 16_384 && node.toDouble().isFinite())
            is JSONObject -> {
                // The root starts at depth 1, so containers may nest twelve levels deep.
                require(depth <= 12)
                val iterator = node.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    countUnits(key.length)
                    visit(node.opt(key), depth + 1)
                }
            }
            is JSONArray -> {
                require(depth <= 12)
                for (index in 0 until node.length()) visit(node.opt(index), depth + 1)
            }
            else -> throw IllegalArgumentException("Invalid JSON value")
        }
    }
    visit(value, 1)
    val json = requireNotNull(value.toString())
    // Units count UTF-16 characters, not bytes, so the serialized UTF-8 size is checked again
    // against maxBytes.
    require(json.toByteArray(Charsets.UTF_8).size <= maxBytes)
    return json
}

/** A thread id travels in the request path, so it keeps to the path's characters. */
internal fun checkedThread(value: String): String {
    require(value.length <= 128 && Regex("[A-Za-z0-9_-]+").matches(value))
    return value
}

/** A paging cursor is opaque text that the computer handed out. */
internal fun checkedCursor(value: String): String {
    require(value.isNotEmpty())
    checkText(value, 1_024, multiline = false)
    return value
}

/** An image id names one stored image of a chat's history. */
internal fun checkedImageId(value: String): String {
    require(value.length <= 256 && Regex("[A-Za-z0-9._-]+").matches(value))
    return value
}
