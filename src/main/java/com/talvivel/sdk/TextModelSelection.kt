/*
 * Validates a model and optional effort on construction and writes them into a JSON body, leaving
 * out a null effort.
 */
package com.talvivel.sdk

import org.json.JSONObject

/** Модель задачи. Значения передаются без сокращений и переводов. */
data class TextModelSelection @JvmOverloads constructor(
    val model: String,
    val effort: String? = null,
) {
    init {
        require(isValid(model))
        if (effort != null) {
            require(isValid(effort))
        }
    }

    internal fun applyTo(body: JSONObject) {
        body.put("model", model)
        if (effort != null) {
            body.put("effort", effort)
        }
    }

    /**
     * Needs 1 to 256 characters, no surrounding whitespace and no codes below 32 or equal to 127,
     * so " x" fails the trim test.
     */
    private fun isValid(value: String): Boolean =
        value.isNotEmpty() &&
            value.length <= 256 &&
            value == value.trim() &&
            value.none { character -> character.code < 32 || character.code == 127 }
}
