/*
 * Manages one live voice session at a time over a TransportSessionClient. start checks the offer
 * and session id, may bind a LiveFunctionChannel, sends the offer and returns the answer SDP.
 * append and speak forward text only while that session is connected, and stop asks the peer to
 * end it and keeps the transcript. current holds the open id, connected turns true only after a
 * valid answer, and revoked disables everything for good. The intended order is start, then append
 * or speak, then stop or close, with retire or revoke ending the reader permanently.
 */
package com.talvivel.sdk

import org.json.JSONObject

internal class ReaderLive(private val client: TransportSessionClient) {
    /**
     * Id of the session started and not yet stopped; it is set before the start request goes out,
     * so the function channel's guard and active already see it.
     */
    @Volatile
    private var current: String? = null
    /**
     * lastStopped, lastStoppedThread and lastLines keep the last stop result, so a repeated stop
     * for the same id on the same thread gets the same transcript.
     */
    private var lastStopped: String? = null
    private var lastStoppedThread: String? = null
    private var lastLines: List<LiveTranscriptLine>? = null
    @Volatile
    private var functions: LiveFunctionChannel? = null
    @Volatile
    private var connected = false
    @Volatile
    private var revoked = false

    /**
     * Hides current once revoked, so active reads false after revoke even if current is still set.
     */
    val sessionId: String? get() = if (revoked) null else current

    val active: Boolean get() = sessionId != null

    /**
     * Does not take the object lock, so it can flag revocation and close the function channel
     * while start or stop is still running; every guard checks revoked.
     */
    fun revoke() {
        revoked = true
        functions?.close()
    }

    @Synchronized
    fun start(sdp: String, sessionId: String, options: LiveStartOptions): String {
        if (revoked) throw TalvivelException("Подключение завершено.")
        if (active) throw TalvivelException("Голосовой разговор уже открыт.")
        if (!sessionId.matches(ID) || !audioSdp(sdp)) throw TalvivelException("Неверное голосовое приглашение.")
        // The guard lambda lets the channel act only while this id is still current, connected and
        // not revoked.
        val localFunctions = options.liveFunctions?.let {
            LiveFunctionChannel(it, client, sessionId, options.functionSpeech) {
                !revoked && connected && current == sessionId
            }.also(it::bind)
        }
        // applyTo can throw after the channel was bound, so the channel is closed before
        // rethrowing; no field has changed yet.
        val body = try {
            JSONObject().put("sdp", sdp).put("sessionId", sessionId).also(options::applyTo)
        } catch (e: Exception) {
            localFunctions?.close()
            throw e
        }
        functions = localFunctions
        lastStopped = null
        lastLines = null
        current = sessionId
        val signal = TransportCancellation()
        try {
            val reply = client.liveRequest(false, body, signal, options.liveFunctions)
            val answer = reply.opt("sdp") as? String
            // The reply must hold exactly one key, sdp, and it must be an audio SDP; a reply with
            // sdp plus any other key is rejected.
            if (reply.length() != 1 || answer == null || !audioSdp(answer)) {
                throw TalvivelException("Компьютер не прислал голосовое подключение.")
            }
            // revoke may have run during the request, which holds no lock against it.
            if (revoked) throw TalvivelException("Подключение завершено.")
            connected = true
            localFunctions?.start(checkNotNull(client.currentThreadId))
            return answer
        } catch (e: Exception) {
            connected = false
            localFunctions?.close()
            functions = null
            // Local clearing is enough when there is no thread, the request was never queued, the
            // error is a non-transport TalvivelException, or the reader was revoked; otherwise the
            // peer may have opened the session, so close sends a stop and its failure is dropped
            // to keep the original exception.
            if (client.currentThreadId == null ||
                signal.requestQueued == false ||
                e is TalvivelException && !client.isTransportInterruption(e) ||
                revoked
            ) {
                current = null
            } else {
                try {
                    close()
                } catch (_: Exception) {
                }
            }
            throw e
        }
    }

    @Synchronized
    fun append(sessionId: String, text: String, role: String) {
        if (revoked || !connected || current != sessionId) {
            throw TalvivelException("Этот голосовой разговор завершён.")
        }
        // These checks throw IllegalArgumentException, not TalvivelException.
        require(role == "developer" || role == "user")
        require(text.isNotBlank())
        checkText(text, 8192)
        client.appendLiveText(sessionId, text, role)
    }

    @Synchronized
    fun speak(sessionId: String, text: String) {
        if (revoked || !connected || current != sessionId) {
            // Unlike append, this error carries the code "live_inactive".
            throw TalvivelException("Этот голосовой разговор завершён.", "live_inactive")
        }
        require(text.isNotBlank())
        checkText(text, 8192)
        client.speakLive(sessionId, text)
    }

    @Synchronized
    fun stop(sessionId: String): List<LiveTranscriptLine>? {
        if (revoked) return null
        if (current != sessionId) {
            // A repeat stop gets the cached lines only when nothing is open, the id matches the
            // last stop and the thread id is unchanged; any other id yields null.
            return if (current == null && lastStopped == sessionId && lastStoppedThread == client.currentThreadId) lastLines else null
        }
        // Cleared before the request, so if it throws, append and speak are refused while current
        // stays set and a later stop can retry.
        connected = false
        functions?.close()
        functions = null
        val reply = client.liveRequest(true, JSONObject().put("sessionId", sessionId))
        // stopped must be the Boolean true; a string or number fails.
        if (reply.opt("stopped") != true) throw TalvivelException("Компьютер не подтвердил завершение разговора.")
        lastLines = parseLines(reply)
        lastStopped = sessionId
        lastStoppedThread = client.currentThreadId
        current = null
        return lastLines
    }

    private fun parseLines(reply: JSONObject): List<LiveTranscriptLine>? {
        // Any bad part discards the whole list: incomplete flag, over 4096 items, a missing field,
        // an empty, over-256-character or duplicate id, a role other than user or assistant, or
        // blank text.
        if (reply.opt("transcriptsComplete") != true) return null
        val items = reply.optJSONArray("transcripts") ?: return null
        if (items.length() > 4096) return null
        val ids = HashSet<String>()
        return List(items.length()) { i ->
            val item = items.optJSONObject(i) ?: return null
            val id = item.opt("id") as? String ?: return null
            val role = item.opt("role") as? String ?: return null
            val text = item.opt("text") as? String ?: return null
            if (id.isEmpty() || id.length > 256 || !ids.add(id)) return null
            if (role != "user" && role != "assistant" || text.isBlank()) return null
            LiveTranscriptLine(id, role, text)
        }
    }

    @Synchronized
    fun retire() {
        try {
            // Errors from closing are swallowed, and revoked is set in finally either way.
            close()
        } catch (_: Exception) {
        } finally {
            revoked = true
        }
    }

    @Synchronized
    fun close() {
        // Returns at once when no session is open.
        stop(current ?: return)
    }

    companion object {
        /**
         * Only the lowercase hex 8-4-4-4-12 form passes; uppercase ids are rejected.
         */
        private val ID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

        private fun audioSdp(value: String): Boolean {
            // Allows at most 65536 UTF-8 bytes, needs a first v=0 line ending in LF or CRLF and an
            // m=audio line after it, and refuses any m=video line.
            if (value.toByteArray().size > 64 * 1024 || (!value.startsWith("v=0\r\n") && !value.startsWith("v=0\n")) || !value.contains("\nm=audio ")) return false
            return !value.contains("\nm=video ")
        }
    }
}
