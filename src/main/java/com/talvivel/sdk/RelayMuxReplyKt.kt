/*
 * Shared relay reply helpers: strict UTF-8 decoding, parsing of a single JSON object, and the
 * protocol-error throw.
 */
@file:JvmName("RelayMuxReplyKt")

package com.talvivel.sdk

import java.nio.ByteBuffer
import org.json.JSONObject
import org.json.JSONTokener

fun invalidRelayFrame(): Nothing =
    throw TalvivelException("Неверный формат ответа ретранслятора.", "relay_protocol_error")

/**
 * Malformed UTF-8 makes the decoder throw CharacterCodingException rather than substitute
 * characters.
 */
fun relayText(bytes: ByteArray): String =
    Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()

fun relayJson(bytes: ByteArray): JSONObject {
    val tokens = JSONTokener(relayText(bytes))
    val json = tokens.nextValue() as? JSONObject ?: invalidRelayFrame()
    // nextClean returns 0 only at the end of input, so any trailing non-space text is rejected.
    if (tokens.nextClean() != '\u0000') invalidRelayFrame()
    return json
}
