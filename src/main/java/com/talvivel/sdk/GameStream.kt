/*
 * Turns a host's JSON reply into a GameStreamSession. It throws TalvivelException when the session
 * id, port or stream key is missing or invalid, and it falls back to defaults for the media
 * settings.
 */
package com.talvivel.sdk

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Accepts only canonical lowercase UUID strings. */
internal fun validStreamId(id: String): Boolean = id.length == 36 &&
    runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false)

fun parseGameStreamSession(reply: JSONObject): GameStreamSession {
    // validStreamId requires the UUID round trip to reproduce the exact string, so uppercase or
    // other noncanonical ids are rejected.
    val sessionId = (reply.opt("sessionId") as? String)?.takeIf(::validStreamId)
        ?: throw TalvivelException("Компьютер не прислал идентификатор игрового стрима.")
    // The default of 0 means a missing or non-numeric port falls outside 1..65535 and is rejected.
    val port = reply.optInt("port", 0).takeIf { it in 1..65_535 }
        ?: throw TalvivelException("Компьютер прислал некорректный порт видеопотока.")
    val streamKey = (reply.opt("streamKey") as? String)?.takeIf {
        isV2Key(it)
    } ?: throw TalvivelException("Компьютер не прислал ключ видеопотока.")
    val array = reply.opt("hosts") as? JSONArray
    val hosts = buildList {
        repeat(array?.length() ?: 0) { index ->
            val host = (array?.opt(index) as? String)?.trim().orEmpty()
            // Hosts are trimmed, and blanks and repeats are dropped while first-seen order is
            // kept; a missing array gives an empty list.
            if (host.isNotEmpty() && host !in this) add(host)
        }
    }
    return GameStreamSession(
        sessionId,
        port,
        streamKey,
        hosts,
        reply.optInt("width", 1920),
        reply.optInt("height", 1080),
        reply.optInt("fps", 60),
        (reply.opt("codec") as? String)?.takeIf(String::isNotBlank) ?: "video/avc",
        reply.optInt("audioSampleRate", 24_000),
        reply.optInt("audioChannels", 1),
    )
}
