/*
 * Validates a typed conversation turn on construction, so an unknown role or blank text throws.
 */
package com.talvivel.sdk

/** A typed turn placed directly into a live conversation. */
data class LiveContextItem(val role: String, val text: String) {
    init {
        require(role in setOf("user", "assistant", "developer") && text.isNotBlank())
        checkText(text, 32_768)
    }
}
