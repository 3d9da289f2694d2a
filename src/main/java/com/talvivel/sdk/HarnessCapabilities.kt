/*
 * Describes what a harness supports and turns it into a JSON object with one key per property,
 * named after that property.
 */
package com.talvivel.sdk

import org.json.JSONArray
import org.json.JSONObject

data class HarnessCapabilities(
    val streaming: Boolean,
    val acceptedMediaTypes: List<String>,
    val structuredOutput: Boolean,
    val voiceLive: Boolean,
    val liveSpeech: Boolean,
    val liveFunctions: Boolean,
    val liveTransport: String,
    val interactiveAgent: Boolean,
    val turnEvents: Boolean,
    val maxAccess: AccessLevel?,
) {
    /**
     * The media types become a JSON array. A missing maxAccess is written as JSON null, not left
     * out, so every key is always present.
     */
    fun toJson() =
        JSONObject()
            .put("streaming", streaming)
            .put("acceptedMediaTypes", JSONArray(acceptedMediaTypes))
            .put("structuredOutput", structuredOutput)
            .put("voiceLive", voiceLive)
            .put("liveSpeech", liveSpeech)
            .put("liveFunctions", liveFunctions)
            .put("liveTransport", liveTransport)
            .put("interactiveAgent", interactiveAgent)
            .put("turnEvents", turnEvents)
            .put("maxAccess", maxAccess?.wireName ?: JSONObject.NULL)
}
