/*
 * Carries one turn's inputs to a mock handler. Cancellation and steering corrections are read
 * through callbacks on each access, so they can change after construction.
 */
package com.talvivel.sdk

import org.json.JSONObject

class MockTurnRequest internal constructor(
    val threadId: String,
    val threadAccess: AccessLevel,
    val text: String,
    val attachments: List<Attachment>,
    val stream: Boolean,
    val options: JSONObject,
    val review: Boolean,
    val interactionResponses: Map<String, JSONObject>,
    private val cancelled: () -> Boolean,
    private val corrections: () -> List<JSONObject>,
) {
    /**
     * Null when options has no outputSchema object.
     */
    val outputSchema: JSONObject? get() = options.optJSONObject("outputSchema")
    val isCancelled: Boolean get() = cancelled()
    val steers: List<JSONObject> get() = corrections()
}
