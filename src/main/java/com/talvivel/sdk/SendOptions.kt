/*
 * Holds one turn's options and builds them, with the turn's text, into a JSON request body. The
 * constructor copies both lists into unmodifiable lists and runs every size and text check, so a
 * constructed instance has passed them. JSON inputs are kept only as validated text and parsed
 * afresh on each read, so later edits to the caller's objects never reach a request.
 */
package com.talvivel.sdk

import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-turn send options.
 *
 * `personality`, `summary` and `serviceTier` are validated on construction.
 */
class SendOptions @JvmOverloads constructor(
    val selection: TextModelSelection? = null,
    val stream: Boolean = true,
    attachments: List<Attachment> = emptyList(),
    outputSchema: JSONObject? = null,
    val onEvent: TurnEventListener? = null,
    collaborationMode: JSONObject? = null,
    val personality: String? = null,
    val summary: String? = null,
    val serviceTier: String? = null,
    inputItems: List<CodexInputItem> = emptyList(),
) {
    /// At most 32 input items per turn.
    val inputItems: List<CodexInputItem> = Collections.unmodifiableList(ArrayList(inputItems))
    /// At most 4 attachments per turn, each within its media type's limit and ≤ 8 MiB total.
    val attachments: List<Attachment> =
        Collections.unmodifiableList(ArrayList(attachments))

    init {
        // In init these names are the constructor parameters, so a fifth attachment or a 33rd
        // input item fails here.
        require(attachments.size <= 4 && inputItems.size <= 32)
        require(this.attachments.all { it.size <= Attachment.limit(it.mediaType) })
        require(this.attachments.sumOf { it.size } <= TOTAL_ATTACHMENT_BYTES)
        // Each of these strings must be non-blank, single-line and at most 64 UTF-8 bytes; since
        // multiline is false, a tab or newline is rejected too.
        personality?.let { checkText(it, 64, false); require(it.isNotBlank()) }
        summary?.let { checkText(it, 64, false); require(it.isNotBlank()) }
        serviceTier?.let { checkText(it, 64, false); require(it.isNotBlank()) }
    }

    private val schema = outputSchema?.let { snapshotSchema(it) }

    /** Structured-output JSON Schema, or null if absent. */
    val outputSchema: JSONObject? get() = schema?.let(::JSONObject)
    /**
     * Collaboration mode gets an 8 KiB budget, half the 16 KiB default used for the output schema.
     */
    private val collab = collaborationMode?.let { snapshotSchema(it, 8 * 1024) }
    /** Collaboration mode object, or null if absent. */
    val collaborationMode: JSONObject? get() = collab?.let(::JSONObject)

    /** Builds the request body for a turn. */
    internal fun message(text: String?, wantEvents: Boolean = false): JSONObject {
        // Text must be ≤ 16 KiB and contain no control characters other than
        // tab, newline and CR.
        if (text != null) {
            // The length check rejects long strings before encoding; the byte check catches short
            // ones that grow, such as 6,000 three-byte characters giving 18,000 bytes.
            require(text.length <= 16384 && text.toByteArray(Charsets.UTF_8).size <= 16384)
            require(text.all { it != '\u007F' && (it >= ' ' || it in "\t\r\n") })
        }
        // Null or blank text passes only when an attachment or input item carries content; null
        // text is then sent as an empty string.
        require(!text.isNullOrBlank() || attachments.isNotEmpty() || inputItems.isNotEmpty())
        val body = JSONObject().put("text", text ?: "")
        selection?.applyTo(body)
        if (attachments.isNotEmpty()) {
            body.put("attachments", JSONArray(attachments.map { it.toJson() }))
        }
        if (inputItems.isNotEmpty()) {
            body.put("inputItems", JSONArray(inputItems.map { it.toJson() }))
        }
        outputSchema?.let { body.put("outputSchema", it) }
        collaborationMode?.let { body.put("collaborationMode", it) }
        personality?.let { body.put("personality", it) }
        summary?.let { body.put("summary", it) }
        serviceTier?.let { body.put("serviceTier", it) }
        if (wantEvents) body.put("events", true)
        return body
    }
}
