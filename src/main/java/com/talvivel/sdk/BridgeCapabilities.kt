/*
 * Checks the computer's capabilities reply field by field and builds a BridgeCapabilities from it,
 * and toJson writes the same keys back out. Every check in parse uses require or requireNotNull,
 * and checkHarnessId also uses require, so each rejection is an IllegalArgumentException. The
 * outer catch turns any of these into one TalvivelException with a fixed message. The harness
 * descriptors are built first, and the default harness is then checked against their ids.
 */
package com.talvivel.sdk

import org.json.JSONArray
import org.json.JSONObject

/** The capability snapshot the computer advertised. */
data class BridgeCapabilities(
    /** The wire protocol version the computer speaks; a successful parse always
     *  carries version 2. */
    val protocolVersion: Int,
    val bridgeVersion: String,
    val defaultHarness: String,
    val harnesses: List<HarnessDescriptor>,
) {
    /** The encoder twin of [parse]: the same shape the parser reads. */
    fun toJson(): JSONObject = JSONObject()
        .put("protocolVersion", protocolVersion)
        .put("bridgeVersion", bridgeVersion)
        .put("defaultHarness", defaultHarness)
        .put("harnesses", JSONArray(harnesses.map(HarnessDescriptor::toJson)))

    companion object {
        /** Parses the capabilities reply into a [BridgeCapabilities]. A
         *  non-conforming reply throws [TalvivelException] with a mapped message. */
        fun parse(reply: JSONObject): BridgeCapabilities = try {
            // optJSONArray gives null when the key is missing or is not an array, and
            // requireNotNull rejects that.
            val rawHarnesses = requireNotNull(reply.optJSONArray("harnesses"))
            // An empty list fails, and so does a list of 65 or more harnesses.
            require(rawHarnesses.length() in 1..64)
            // Any other value, or a missing one, fails the version check.
            require(reply.opt("protocolVersion") == 2)
            val harnesses = (0 until rawHarnesses.length()).map { index ->
                val item = requireNotNull(rawHarnesses.optJSONObject(index))
                val capabilities = requireNotNull(item.optJSONObject("capabilities"))
                val rawMediaTypes = requireNotNull(capabilities.optJSONArray("acceptedMediaTypes"))
                // An empty media type list is allowed, but more than 64 entries are rejected.
                require(rawMediaTypes.length() <= 64)
                val mediaTypes = (0 until rawMediaTypes.length()).map { mediaIndex ->
                    val mediaType = requireNotNull(rawMediaTypes.opt(mediaIndex) as? String)
                    // The media type must have a known attachment byte limit.
                    require(Attachment.byteLimit(mediaType) != null)
                    mediaType
                }
                // A repeated media type is a malformed list.
                require(mediaTypes.distinct().size == mediaTypes.size)
                // A null or missing maxAccess leaves it unset.
                val maxAccess = if (capabilities.isNull("maxAccess")) {
                    null
                } else {
                    // Any present, non-null value is passed on as the raw JSON value.
                    SdkOptions.access(capabilities.opt("maxAccess"))
                }
                HarnessDescriptor(
                    id = item.parseString("id").also(::checkHarnessId),
                    name = item.parseString("name"),
                    status = item.parseString("status"),
                    enabled = item.parseFlag("enabled"),
                    capabilities = HarnessCapabilities(
                        streaming = capabilities.parseFlag("streaming"),
                        acceptedMediaTypes = mediaTypes,
                        structuredOutput = capabilities.parseFlag("structuredOutput"),
                        voiceLive = capabilities.parseFlag("voiceLive"),
                        liveSpeech = capabilities.parseFlag("liveSpeech"),
                        liveFunctions = capabilities.parseFlag("liveFunctions"),
                        liveTransport = capabilities.parseString("liveTransport"),
                        interactiveAgent = capabilities.parseFlag("interactiveAgent"),
                        turnEvents = capabilities.parseFlag("turnEvents"),
                        maxAccess = maxAccess,
                    ),
                )
            }
            val defaultHarness = reply.parseString("defaultHarness")
            // Every harness id is distinct and the default is one of the listed
            // harnesses.
            require(harnesses.map(HarnessDescriptor::id).distinct().size == harnesses.size)
            // For example, harnesses "a" and "b" with default "c" are rejected.
            require(harnesses.any { it.id == defaultHarness })
            BridgeCapabilities(
                protocolVersion = 2,
                bridgeVersion = reply.parseString("bridgeVersion"),
                defaultHarness = defaultHarness,
                harnesses = harnesses,
            )
        } catch (error: IllegalArgumentException) {
            // Only IllegalArgumentException is mapped here, and the original cause is not attached
            // to the new exception.
            throw TalvivelException("Компьютер прислал неверный список возможностей.")
        }

        // The value must be a JSON string that is not blank, and it must then pass checkText with
        // a limit of 128 and false.
        private fun JSONObject.parseString(key: String): String {
            val value = requireNotNull(opt(key) as? String)
            require(value.isNotBlank())
            checkText(value, 128, false)
            return value
        }

        // Only a real JSON boolean passes, so the string "true" or the number 1 is rejected.
        private fun JSONObject.parseFlag(key: String): Boolean = requireNotNull(opt(key) as? Boolean)
    }
}

// Checks harness ids and throws IllegalArgumentException when an id does not match.
/**
 * The id starts with a lowercase letter, followed by up to 63 lowercase letters, digits,
 * underscores or hyphens, for 1 to 64 characters in all.
 */
private val harnessIdPattern = Regex("[a-z][a-z0-9_-]{0,63}")

fun checkHarnessId(id: String) {
    require(harnessIdPattern.matches(id)) { "Invalid harnessId" }
}
