/*
 * Turns loosely typed org.json request objects into typed option values for threads, turns,
 * attachments, Live voice and voice catalogues, throwing IllegalArgumentException on anything
 * malformed. Each decoder reads fields through three private helpers that treat a missing key as
 * null but reject a present key of the wrong type. Attachment decoding is layered: send hands the
 * "attachments" array to attachments, which calls attachment once per row and passes down a
 * shrinking byte budget shared by all rows. Keys, lengths, counts and Base64 spellings are checked
 * before values are built.
 */
package com.talvivel.sdk

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Strict JSON option validators. */
public object SdkOptions {
    /**
     * A key that is present but not a String, including a JSON null, fails requireNotNull instead
     * of reading as absent.
     */
    private fun JSONObject.string(key: String): String? = if (!has(key)) null else requireNotNull(opt(key) as? String)

    private fun JSONObject.boolean(key: String): Boolean? = if (!has(key)) null else requireNotNull(opt(key) as? Boolean)

    private fun JSONObject.array(key: String): JSONArray? = if (!has(key)) null else requireNotNull(optJSONArray(key))

    /**
     * A model alone gives a selection with a null effort; an effort without a model throws;
     * neither gives null.
     */
    private fun selection(json: JSONObject): TextModelSelection? {
        val model = json.string("model")
        val effort = json.string("effort")
        require(model != null || effort == null)
        return model?.let { TextModelSelection(it, effort) }
    }

    /** Parse a wire access value into an [AccessLevel]. */
    public fun access(value: Any?): AccessLevel = requireNotNull(AccessLevel.fromWire(value))

    /** Strictly decode thread options. */
    public fun thread(request: JSONObject): ThreadOptions = ThreadOptions(
        selection = selection(request),
        instructions = request.string("instructions"),
        title = request.string("title"),
        mode = request.string("mode"),
        access = request.string("access")?.let(::access),
        cwd = request.string("cwd"),
        personality = request.string("personality"),
        serviceTier = request.string("serviceTier"),
        harnessId = request.string("harnessId"),
    )

    /** Validate one attachment against its MIME limit and the remaining byte budget. */
    public fun attachment(row: JSONObject, remaining: Int = TOTAL_ATTACHMENT_BYTES): Attachment {
        // Any key outside these four is rejected; only mediaType and data are required.
        require(row.keys().asSequence().all { it in setOf("mediaType", "data", "filename", "detail") })
        val mediaType = requireNotNull(row.string("mediaType"))
        val data = requireNotNull(row.string("data"))
        // The tighter of the caller's remaining budget and the per-type limit from
        // Attachment.limit applies.
        val limit =
            minOf(
                remaining,
                Attachment.limit(mediaType),
            )
        // Caps the encoded length before decoding; for limit 5 the bound is 4*((5+2)/3)=8. When
        // the budget is used up, the range 2..0 is empty and every row fails.
        require(data.length in 2..4 * ((limit + 2) / 3))
        val bytes =
            (
                if (data.contains('-') || data.contains('_')) {
                    Base64.getUrlDecoder()
                } else {
                    Base64.getDecoder()
                }
            ).decode(data)
        // Still needed after the length check: for limit 4, up to 8 characters pass, but they can
        // decode to 6 bytes.
        require(bytes.size <= limit)
        // Accept only the canonical Base64 spelling, with or without padding.
        val canonicalPadded =
            (
                if (data.contains('-') || data.contains('_')) {
                    // Re-encodes with the same alphabet chosen for decoding, so the comparison
                    // below can only differ in spelling.
                    Base64.getUrlEncoder()
                } else {
                    Base64.getEncoder()
                }
            ).encodeToString(bytes)
        require(data == canonicalPadded || data == canonicalPadded.trimEnd('='))
        return Attachment(mediaType, bytes, row.string("filename"), row.string("detail"))
    }

    /**
     * Decode a downloaded image.
     *
     * The extension, the MIME type, and the URL-safe padding-free Base64 form are fixed.
     */
    internal fun downloadedImage(
        imageId: String,
        row: JSONObject,
    ): Attachment {
        // Exactly two keys are allowed here, both required.
        require(row.keys().asSequence().toSet() == setOf("mediaType", "data"))
        val mediaType =
            requireNotNull(row.string("mediaType")).also {
                // The text after the last dot picks the expected type, so "a.png" needs
                // "image/png"; an id with no dot or another extension throws.
                require(it == when (imageId.substringAfterLast('.')) { "jpg" -> "image/jpeg"; "png" -> "image/png"; "webp" -> "image/webp"; else -> throw IllegalArgumentException("Invalid image extension") })
            }
        val data = requireNotNull(row.string("data"))
        // Bounds the encoded text before decoding.
        require(data.length in 22 until 11_184_812)
        val bytes = Base64.getUrlDecoder().decode(data)
        // Only the unpadded URL-safe spelling passes, so padded or non-canonical input throws even
        // when it decodes.
        require(data == Base64.getUrlEncoder().withoutPadding().encodeToString(bytes))
        return Attachment.downloadedImage(mediaType, bytes)
    }

    /** Validate a bounded array of attachments. */
    public fun attachments(rows: JSONArray): List<Attachment> {
        // Between one and four rows are allowed.
        require(rows.length() in 1..4)
        // One budget is shared by all rows; each accepted row's size is subtracted, so later rows
        // get a smaller limit.
        var remaining = TOTAL_ATTACHMENT_BYTES
        return (0 until rows.length()).map { index ->
            attachment(requireNotNull(rows.optJSONObject(index)), remaining).also {
                remaining -= it.size
            }
        }
    }

    /** Validate an array of input items. */
    public fun inputItems(rows: JSONArray): List<CodexInputItem> {
        // Between one and 32 items are allowed, and each must be a JSON object.
        require(rows.length() in 1..32)
        return (0 until rows.length()).map { CodexInputItem.fromJson(requireNotNull(rows.optJSONObject(it))) }
    }

    /** Strictly decode turn options. */
    @JvmOverloads
    public fun send(
        request: JSONObject,
        onEvent: TurnEventListener? = null,
    ): SendOptions {
        // "op", "threadId" and "text" are allowed keys but are not read by this method.
        require(request.keys().asSequence().all { it in setOf("op", "threadId", "text", "model", "effort", "stream", "attachments", "outputSchema", "events", "collaborationMode", "personality", "summary", "serviceTier", "inputItems") })
        val files = request.array("attachments")?.let(::attachments) ?: emptyList()
        val schema = if (request.has("outputSchema")) requireNotNull(request.optJSONObject("outputSchema")) else null
        val collab = if (request.has("collaborationMode")) requireNotNull(request.optJSONObject("collaborationMode")) else null
        return SendOptions(
            selection = selection(request),
            stream = request.boolean("stream") ?: true,
            attachments = files,
            outputSchema = schema,
            onEvent = if (request.boolean("events") == true) requireNotNull(onEvent) else null,
            collaborationMode = collab,
            personality = request.string("personality"),
            summary = request.string("summary"),
            serviceTier = request.string("serviceTier"),
            inputItems = request.array("inputItems")?.let(::inputItems) ?: emptyList(),
        )
    }

    /** Validate Live voice options. */
    public fun live(request: JSONObject): LiveStartOptions {
        val rows = request.array("initialItems")
        val items =
            if (rows == null) {
                emptyList()
            } else {
                // At most 32 context items are allowed.
                require(rows.length() <= 32)
                (0 until rows.length()).map { index ->
                    val row = requireNotNull(rows.optJSONObject(index))
                    // Exactly two keys are allowed, and both role and text must be strings, so no
                    // other key can appear.
                    require(row.length() == 2)
                    LiveContextItem(requireNotNull(row.string("role")), requireNotNull(row.string("text")))
                }
            }
        return LiveStartOptions(
            prompt = request.string("prompt"),
            instructions = request.string("instructions"),
            includeStartupContext = request.boolean("includeStartupContext") ?: true,
            initialItems = items,
            model = request.string("model"),
            endInstructions = request.string("endInstructions"),
            clientManagedHandoffs = request.boolean("clientManagedHandoffs"),
            delegationAckFiller = request.boolean("delegationAckFiller"),
        )
    }

    /** Validate a voice catalogue reply. */
    public fun voiceCatalog(reply: JSONObject): VoiceCatalog {
        val rows = requireNotNull(reply.optJSONArray("voices"))
        // "currentVoice" must be present, even when its value is null.
        require(rows.length() <= 512 && reply.has("currentVoice"))
        val voices = (0 until rows.length()).map { index ->
            val row = requireNotNull(rows.optJSONObject(index))
            val voice = requireNotNull(row.string("voice")).also(::checkVoice)
            val name = requireNotNull(row.string("name"))
            require(name.isNotBlank())
            checkText(name, 512, multiline = true)
            TalvivelVoice(voice, name)
        }
        // Duplicate voice ids throw.
        require(voices.map { it.voice }.distinct().size == voices.size)
        // The null check comes first because string would reject a JSON null.
        return VoiceCatalog(voices, if (reply.isNull("currentVoice")) null else reply.string("currentVoice")?.also(::checkVoice))
    }

    /** Validate a voice identifier. */
    public fun checkVoice(id: String) {
        // Up to 128 characters, starting with a letter or digit and then only letters, digits,
        // '_', '.' or '-'.
        require(id.length <= 128 && Regex("[A-Za-z0-9][A-Za-z0-9_.-]*").matches(id))
    }
}
