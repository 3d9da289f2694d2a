/*
 * Identifies a harness by id, name, status and enabled flag. Its JSON nests the object built by
 * HarnessCapabilities.toJson under "capabilities".
 */
package com.talvivel.sdk

import org.json.JSONObject

data class HarnessDescriptor(
    val id: String,
    val name: String,
    val status: String,
    val enabled: Boolean,
    val capabilities: HarnessCapabilities,
) {
    fun toJson() =
        JSONObject()
            .put("id", id)
            .put("name", name)
            .put("status", status)
            .put("enabled", enabled)
            .put("capabilities", capabilities.toJson())
}
