/*
 * Holds a function outcome as either stored JSON text or an error message, and serializes it as a
 * success or failure object.
 */
package com.talvivel.sdk

import org.json.JSONObject

/** A structured, app-owned tool result presented back to the Live model. */
class LiveFunctionResult private constructor(
    private val data: String?,
    val errorMessage: String?,
) {
    /**
     * Success depends only on whether data is present.
     */
    val success: Boolean get() = data != null
    /**
     * The stored string is reparsed on every read, so each access gives a fresh JSONObject.
     */
    val structuredContent: JSONObject? get() = data?.let(::JSONObject)

    internal fun json(): JSONObject = if (success) JSONObject().put("success", true).put("structuredContent", structuredContent)
    else JSONObject().put("success", false).put("errorMessage", errorMessage)

    companion object {
        @JvmStatic fun success(value: JSONObject) = LiveFunctionResult(snapshotSchema(value, 32_768, true), null)
        @JvmStatic fun failure(message: String) = LiveFunctionResult(null, checkedLiveText(message, 1_024))
    }
}
