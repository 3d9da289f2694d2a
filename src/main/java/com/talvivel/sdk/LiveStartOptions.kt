/*
 * Holds the options for starting a live session and checks them all at construction, throwing
 * IllegalArgumentException on an invalid set. applyTo then writes them into a JSON request body,
 * leaving out most fields that are unset.
 */
package com.talvivel.sdk

import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

class LiveStartOptions @JvmOverloads constructor(
    val prompt: String? = null,
    val instructions: String? = null,
    val includeStartupContext: Boolean = true,
    initialItems: List<LiveContextItem> = emptyList(),
    val model: String? = null,
    val endInstructions: String? = null,
    val clientManagedHandoffs: Boolean? = null,
    val delegationAckFiller: Boolean? = null,
    val liveFunctions: LiveFunctions? = null,
    val functionSpeech: LiveFunctionSpeech? = null,
) {
    /**
     * Copies the list before wrapping it, so later changes to the caller's list never reach these
     * options.
     */
    val initialItems: List<LiveContextItem> =
        Collections.unmodifiableList(ArrayList(initialItems)).also {
            // Function speech needs a function catalog and handoffs that are not disabled; null
            // handoffs pass.
            require(functionSpeech == null || liveFunctions != null && clientManagedHandoffs != false) {
                "Function speech requires LiveFunctions and client-managed handoffs"
            }
            require(it.size <= 32)
            listOfNotNull(prompt, instructions, endInstructions).forEach { text ->
                checkText(text, 16384)
            }
            require(model == null || (model.length <= 256 && model.matches(Regex("[A-Za-z0-9][A-Za-z0-9._:/-]*"))))
            // Caps the combined UTF-8 byte length, so 32 items of 1024 bytes each just fit.
            require(it.sumOf { item -> item.text.toByteArray().size } <= 32768)
        }

    internal fun applyTo(body: JSONObject) {
        // With org.json, putting a null value removes the key, so unset texts and model are left
        // out.
        body.put("prompt", prompt).put("instructions", instructions).put("endInstructions", endInstructions)
            .put("model", model)
        if (!includeStartupContext)
            body.put("includeStartupContext", false)
        liveFunctions?.let { body.put("liveFunctions", it.catalog()) }
        // Function speech overrides clientManagedHandoffs to true and sends delegationAckFiller as
        // false when it is unset.
        if (functionSpeech != null) {
            body.put("clientManagedHandoffs", true)
            body.put("delegationAckFiller", delegationAckFiller ?: false)
        } else {
            clientManagedHandoffs?.let { body.put("clientManagedHandoffs", it) }
            delegationAckFiller?.let { body.put("delegationAckFiller", it) }
        }
        if (initialItems.isNotEmpty())
            body.put("initialItems", JSONArray(initialItems.map {
                JSONObject().put("role", it.role).put("text", it.text)
            }))
    }
}
