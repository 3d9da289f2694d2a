/*
 * Wraps a TransportSessionClient as both a TalvivelSession and a SignageDisplay, passing most
 * calls straight to the client and adding rules around the voice session held in `live`. While
 * voice is active, openChat, newThread and both startReview overloads are refused outright.
 * startTurn and send are refused only for the thread the client reports as current. requestAccess
 * is guarded by an atomic flag so that only one access change runs at a time. Teardown runs in a
 * fixed order: detach cancels the local turn, then retires voice, then detaches the client, while
 * disconnect revokes voice before disconnecting the client.
 */
package com.talvivel.sdk

import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

internal class PairedSession(
    private val client: TransportSessionClient,
    override val signageScreenId: String? = null,
) : TalvivelSession, SignageDisplay {
    override fun signageRequest(body: JSONObject): JSONObject = client.signageRequest(body)

    /**
     * Guards requestAccess; compareAndSet sets it on entry and the finally block clears it, so a
     * second caller fails at once instead of waiting.
     */
    private val changingAccess = AtomicBoolean()

    /**
     * Owns the voice session; its `active` and `sessionId` feed the guards and activeLiveSessionId
     * below.
     */
    private val live = ReaderLive(client)

    /**
     * Blocks whenever any voice session is active, on any thread, and throws without an error
     * code, unlike requireTextThread.
     */
    private fun requireIdleVoice() {
        if (live.active) throw TalvivelException("Сначала завершите голосовой разговор.")
    }

    override val connectionState: ConnectionState get() = client.connectionState
    override fun observeConnection(listener: ConnectionStateListener) =
        client.observeConnection(listener)

    override val currentThreadId: String? get() = client.currentThreadId
    /**
     * Reports null while DISCONNECTED or PAIRING_REVOKED even if `live` still holds a session id;
     * every other state passes live.sessionId through.
     */
    override val activeLiveSessionId: String?
        get() = when (connectionState) {
            ConnectionState.DISCONNECTED, ConnectionState.PAIRING_REVOKED -> null
            else -> live.sessionId
        }

    override val canOpenOnComputer: Boolean get() = client.canOpenOnComputer
    override val canStreamGames: Boolean get() = client.canStreamGames
    override val grantedAccess: AccessLevel? get() = client.grantedAccess
    override fun requestAccess(access: AccessLevel, onSas: ((String) -> Unit)?): AccessLevel {
        // A concurrent call finds the flag already true and gets "access_changed" rather than
        // queuing behind the first request.
        if (!changingAccess.compareAndSet(false, true)) {
            throw TalvivelException("Изменение доступа уже начато.", "access_changed")
        }
        // The finally block resets the flag even when the client throws, so a failed request does
        // not block later ones.
        try { return client.requestAccess(access, onSas) } finally { changingAccess.set(false) }
    }
    @Throws(TalvivelException::class)
    override fun listChats(cursor: String?, harnessId: String?) = client.listChats(cursor, harnessId)
    override fun history(threadId: String, cursor: String?) = client.history(threadId, cursor)
    override fun readImage(threadId: String, imageId: String) = client.readImage(threadId, imageId)
    override fun listWorkspaceFiles(
        threadId: String,
        prefix: String?,
        limit: Int?,
        includeHidden: Boolean,
    ) = client.listWorkspaceFiles(threadId, prefix, limit, includeHidden)
    override fun readWorkspaceFile(threadId: String, path: String) =
        client.readWorkspaceFile(threadId, path)
    override fun readWorkspaceFileIfChanged(threadId: String, path: String, ifNoneMatchSha256: String) =
        client.readWorkspaceFileIfChanged(threadId, path, ifNoneMatchSha256)
    override fun openChat(threadId: String): ChatHistoryPage { requireIdleVoice(); return client.openChat(threadId) }
    override fun openOnComputer(threadId: String) = client.openOnComputer(threadId)
    override fun startGameStream(request: GameStreamRequest) = client.startGameStream(request)
    override fun stopGameStream(sessionId: String) = client.stopGameStream(sessionId)
    override fun capabilities() = client.capabilities()
    override var eventListener: TurnEventListener?
        get() = client.eventListener
        set(value) { client.eventListener = value }
    /**
     * The one-argument overload gives the same result as the two-argument one called with a null
     * id.
     */
    override fun pendingInteractions(threadId: String) = client.pendingInteractions(threadId, null)
    override fun pendingInteractions(threadId: String, id: String?) =
        client.pendingInteractions(threadId, id)
    override fun respondInteraction(threadId: String, id: String, response: InteractionResponse) =
        client.respondInteraction(threadId, id, response)

    override fun steerTurn(
        threadId: String,
        text: String?,
        attachments: List<Attachment>,
        inputItems: List<CodexInputItem>,
    ) = client.steerTurn(threadId, text, attachments, inputItems)

    override fun listProjects(harnessId: String?) = client.listProjects(harnessId)
    override fun collaborationModes(harnessId: String?) = client.collaborationModes(harnessId)
    override fun skills(harnessId: String?) = client.skills(harnessId)
    override fun compactThread(threadId: String) = client.compactThread(threadId)
    override fun startReview(
        threadId: String,
        instructions: String?,
        target: JSONObject?,
    ): JSONObject {
        requireIdleVoice()
        // This overload passes no listener and a fresh TextTurnCancellation that the caller never
        // sees.
        return client.startReview(threadId, instructions, target, null, TextTurnCancellation())
    }

    override fun startReview(
        threadId: String,
        instructions: String?,
        target: JSONObject?,
        onEvent: TurnEventListener?,
        cancellation: TextTurnCancellation,
    ): JSONObject {
        requireIdleVoice()
        return client.startReview(threadId, instructions, target, onEvent, cancellation)
    }
    override fun modelCatalog(harnessId: String?) = client.modelCatalog(harnessId)

    override fun newThread(options: ThreadOptions): String {
        requireIdleVoice()
        return client.newThread(options)
    }

    /**
     * Unlike newThread, this does not call requireIdleVoice, so it is allowed during voice.
     */
    override fun newBackgroundThread(options: ThreadOptions) = client.newBackgroundThread(options)

    /**
     * Only the current thread is blocked; with voice active on thread A, a text turn on thread B
     * passes, but one on A throws "thread_busy".
     */
    private fun requireTextThread(threadId: String) {
        if (live.active && threadId == currentThreadId) {
            throw TalvivelException("Голосовой чат уже занят.", "thread_busy")
        }
    }

    override fun startTurn(
        threadId: String,
        text: String?,
        options: SendOptions,
        onDelta: TextDeltaListener?,
    ): TurnHandle {
        requireTextThread(threadId)
        return client.startTurn(threadId, text, options, onDelta)
    }

    override fun renameChat(threadId: String, title: String) = client.renameChat(threadId, title)

    override fun archiveChat(threadId: String) {
        // Archiving the current thread closes the active voice session first, before the client
        // archives it.
        if (threadId == currentThreadId && live.active) {
            live.close()
        }
        client.archiveChat(threadId)
    }

    override fun send(
        threadId: String,
        text: String?,
        options: SendOptions,
        onDelta: TextDeltaListener?,
        cancellation: TextTurnCancellation,
    ): String {
        requireTextThread(threadId)
        return client.send(threadId, text, options, onDelta, cancellation)
    }

    override fun cancelCurrentTurn(cancellation: TextTurnCancellation) =
        client.cancelCurrentTurn(cancellation)

    override fun cancelReview(threadId: String) = client.cancelReview(threadId)

    override fun cancelCurrentTurn() = client.cancelCurrentTurn()

    override fun captureCurrentTurnCancellation() = client.captureCurrentTurnCancellation()
    override fun verifyPairing() = client.verifyPairing()
    override fun detach() {
        // Cancel the local turn before the cleanup below.
        client.cancelLocalTurn()
        // The finally block makes client.detach run even if live.retire throws.
        try {
            live.retire()
        } finally {
            client.detach()
        }
    }
    override fun disconnect() {
        // Voice is revoked before the client disconnects.
        live.revoke()
        client.disconnect()
    }

    /**
     * live.start takes the SDP offer first and the session id second, the reverse of this method's
     * parameter order.
     */
    override fun startLive(sessionId: String, offerSdp: String, options: LiveStartOptions): String =
        live.start(offerSdp, sessionId, options)

    override fun appendLiveText(sessionId: String, text: String, role: String) =
        live.append(sessionId, text, role)

    override fun speakLive(sessionId: String, text: String) = live.speak(sessionId, text)

    @Throws(TalvivelException::class)
    override fun voiceCatalog(harnessId: String?) = client.voiceCatalog(harnessId)

    override fun selectVoice(voice: String, harnessId: String?) = client.selectVoice(voice, harnessId)

    override fun stopLive(sessionId: String) = live.stop(sessionId)
}
