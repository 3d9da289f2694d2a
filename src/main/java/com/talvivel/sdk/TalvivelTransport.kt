/*
 * Defines the internal contract for sending JSON requests and watching connection state.
 * Implementations must supply plain JSON requests, NDJSON streaming, connection observation and
 * close. The default methods fall back on requestJson: access goes to the session access path with
 * a 1024-byte limit, and the JSON stream ignores its listeners.
 */
package com.talvivel.sdk

import org.json.JSONObject

interface TalvivelTransport : AutoCloseable {
    val connectionState: ConnectionState

    fun observeConnection(listener: ConnectionStateListener): AutoCloseable

    @Throws(TalvivelException::class)
    fun requestJson(
        path: String,
        body: JSONObject,
        timeoutMs: Int,
        limitBytes: Int,
        cancelSignal: TransportCancellation? = null,
    ): JSONObject

    /**
     * A non-null onSas makes this default throw with code sas_unavailable, because it cannot run
     * code verification.
     */
    @Throws(TalvivelException::class)
    fun requestAccess(access: AccessLevel, timeoutMs: Int, onSas: ((String) -> Unit)?): JSONObject =
        if (onSas == null)
            requestJson(
                "/v1/session/access",
                JSONObject().put("access", access.wireName),
                timeoutMs,
                1024,
            )
        else throw TalvivelException(
            "Этот транспорт не поддерживает сверку кода.",
            code = "sas_unavailable",
        )

    /**
     * By default, onDelta and onEvent are never called, and the full response arrives at once,
     * with no incremental text.
     */
    @Throws(TalvivelException::class)
    fun requestJsonStream(
        path: String,
        body: JSONObject,
        timeoutMs: Int,
        limitBytes: Int,
        onDelta: TextDeltaListener? = null,
        cancelSignal: TransportCancellation? = null,
        onEvent: TurnEventListener? = null,
    ): JSONObject = requestJson(path, body, timeoutMs, limitBytes, cancelSignal)

    /**
     * Returns the raw body as a String rather than a parsed object. There is no default here.
     */
    @Throws(TalvivelException::class)
    fun requestNdjsonStream(
        path: String,
        body: JSONObject,
        timeoutMs: Int,
        onDelta: TextDeltaListener?,
        cancelSignal: TransportCancellation? = null,
        onEvent: TurnEventListener? = null,
    ): String

    override fun close()
}
