/*
 * Provides an in-process TalvivelSession for tests and local development. The secondary
 * constructor gathers mock settings into a MockTransport. The primary constructor wraps that
 * transport in a TransportSessionClient and a PairedSession. Every interface member forwards to
 * that PairedSession. The extra public helpers skip it and act on the same MockTransport directly,
 * so tests can queue interactions and live function calls, edit workspace files or push connection
 * states, and then watch the results through the normal session calls. Closing the session calls
 * detach.
 */
package com.talvivel.sdk

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-process [TalvivelSession] for tests and local app development.
 *
 * Every session call is forwarded to a [PairedSession] backed by a [MockTransport],
 * so no network transport is opened.
 */
class MockTalvivelSession private constructor(
    private val mock: MockTransport
) : TalvivelSession, AutoCloseable {

    /**
     * Built once per instance from the same mock that the test helpers use. The client starts
     * without open-on-computer, and its access level comes from mock.access, so it starts at
     * whatever access the transport was configured with.
     */
    private val paired = PairedSession(TransportSessionClient(mock, canOpenOnComputer = false, access = mock.access))

    @JvmOverloads
    constructor(
        access: AccessLevel = AccessLevel.CHAT,
        reply: String = "Hello from Talvivel!",
        workspaceFiles: Map<String, ByteArray> = emptyMap(),
        liveAnswerSdp: String? = "v=0\r\nm=audio 9 RTP/AVP 0\r\n",
        backgroundReviews: Boolean = false,
        turnHandler: MockTurnHandler? = null
    ) : this(
        MockTransport(
            initialAccess = access,
            reply = reply,
            files = workspaceFiles,
            sdp = liveAnswerSdp,
            backgroundReviews = backgroundReviews,
            handler = turnHandler
        )
    )

    /** Completes a pending mock review for the given turn. */
    fun finishReview(threadId: String, turnId: String): Boolean = mock.finishReview(threadId, turnId)

    /** Queues an optional-interaction request for tests and local UI development. */
    fun enqueueInteraction(threadId: String, kind: InteractionKind, data: JSONObject): String =
        mock.enqueue(threadId, kind, data)

    /** Queues a live function call without a real model provider. */
    @JvmOverloads
    fun enqueueLiveFunctionCall(
        threadId: String,
        name: String,
        arguments: Map<String, String> = emptyMap(),
        turnId: String = "mock-live-turn",
        callId: String = UUID.randomUUID().toString(),
        remainingMs: Int = 30_000
    ): String = mock.live(threadId).enqueue(name, arguments, turnId, callId, remainingMs)

    /** Phrases spoken through live mode in this mock thread. */
    fun spokenLivePhrases(threadId: String): List<String> = mock.live(threadId, true).spoken()

    /** Live steering text submitted through this mock session. */
    fun steeredLiveTexts(threadId: String): List<String> = mock.live(threadId, true).corrections()

    /** Result that the mock would have returned to the model for a function call. */
    fun liveFunctionResult(threadId: String, requestId: String): JSONObject? =
        mock.live(threadId, true).result(requestId)

    /** Test convenience: add/update/delete a visible workspace file. */
    fun setWorkspaceFile(threadId: String, path: String, data: ByteArray?) = mock.workspace(threadId) {
        // A null data value deletes the path: it goes in the removal list and nothing is added.
        // Any other value upserts that one path and removes nothing. Both run inside
        // mock.workspace(threadId), whose block argument supplies update and snapshot.
        if (data == null) it.update(emptyMap(), listOf(path)) else it.update(mapOf(path to data), emptyList())
    }

    /** Test convenience: return the mock's current bytes for a thread. */
    fun readMockWorkspaceFiles(threadId: String): Map<String, ByteArray> =
        mock.workspace(threadId) { it.snapshot() }

    /** Lets UI/lifecycle tests drive the typed connection-state stream. */
    fun setConnectionState(state: ConnectionState) = mock.change(state)

    /**
     * The read goes through paired, while setConnectionState writes to the mock. A test can
     * therefore push a state into the transport and check what the session layer reports.
     */
    override val connectionState: ConnectionState get() = paired.connectionState
    /**
     * The returned AutoCloseable comes from paired; the listener's registration is tied to that
     * object.
     */
    override fun observeConnection(listener: ConnectionStateListener): AutoCloseable =
        paired.observeConnection(listener)
    /**
     * The current thread and live session ids are tracked by paired, not stored in this class.
     */
    override val currentThreadId: String? get() = paired.currentThreadId
    override val activeLiveSessionId: String? get() = paired.activeLiveSessionId
    override val canOpenOnComputer: Boolean get() = paired.canOpenOnComputer
    override val canStreamGames: Boolean get() = paired.canStreamGames
    /**
     * Nullable as declared by paired.
     */
    override val grantedAccess: AccessLevel? get() = paired.grantedAccess

    /**
     * The one-argument form forwards to paired's own one-argument overload rather than passing a
     * null onSas here.
     */
    override fun requestAccess(access: AccessLevel): AccessLevel = paired.requestAccess(access)

    override fun requestAccess(access: AccessLevel, onSas: ((String) -> Unit)?): AccessLevel =
        paired.requestAccess(access, onSas)

    @Throws(TalvivelException::class)
    override fun listChats(cursor: String?, harnessId: String?): ChatListPage =
        paired.listChats(cursor, harnessId)

    /**
     * A null cursor is passed through to paired as is.
     */
    override fun history(threadId: String, cursor: String?): ChatHistoryPage =
        paired.history(threadId, cursor)

    override fun readImage(threadId: String, imageId: String): Attachment = paired.readImage(threadId, imageId)

    override fun listWorkspaceFiles(
        threadId: String,
        prefix: String?,
        limit: Int?,
        includeHidden: Boolean
    ): WorkspaceFileList =
        paired.listWorkspaceFiles(threadId, prefix, limit, includeHidden)

    /**
     * These explicit overloads each forward to the matching overload on paired, so any defaults
     * for prefix, limit or includeHidden are applied there.
     */
    override fun listWorkspaceFiles(threadId: String): WorkspaceFileList =
        paired.listWorkspaceFiles(threadId)

    override fun listWorkspaceFiles(threadId: String, prefix: String?): WorkspaceFileList =
        paired.listWorkspaceFiles(threadId, prefix)

    override fun listWorkspaceFiles(threadId: String, prefix: String?, limit: Int?): WorkspaceFileList =
        paired.listWorkspaceFiles(threadId, prefix, limit)

    override fun readWorkspaceFile(threadId: String, path: String): WorkspaceFile =
        paired.readWorkspaceFile(threadId, path)

    /**
     * The nullable result from paired is returned unchanged.
     */
    override fun readWorkspaceFileIfChanged(
        threadId: String,
        path: String,
        ifNoneMatchSha256: String
    ): WorkspaceFile? =
        paired.readWorkspaceFileIfChanged(threadId, path, ifNoneMatchSha256)

    /**
     * Forwards directly; this class adds no behaviour to chat opening or opening on the computer.
     */
    override fun openChat(threadId: String): ChatHistoryPage = paired.openChat(threadId)
    override fun openOnComputer(threadId: String) = paired.openOnComputer(threadId)

    /**
     * Game-stream calls forward to paired. canStreamGames is also read from paired.
     */
    override fun startGameStream(request: GameStreamRequest): GameStreamSession =
        paired.startGameStream(request)

    override fun stopGameStream(sessionId: String) = paired.stopGameStream(sessionId)
    override fun capabilities(): BridgeCapabilities = paired.capabilities()
    /**
     * No copy is kept here. Getting or setting reads or replaces the listener held by paired, so
     * the listener set here is the one paired uses.
     */
    override var eventListener: TurnEventListener?
        get() = paired.eventListener
        set(value) { paired.eventListener = value }
    /**
     * The one-argument overload forwards to paired's matching overload instead of passing a null
     * id.
     */
    override fun pendingInteractions(threadId: String): List<CodexInteraction> =
        paired.pendingInteractions(threadId)

    override fun pendingInteractions(threadId: String, id: String?): List<CodexInteraction> =
        paired.pendingInteractions(threadId, id)

    override fun respondInteraction(threadId: String, id: String, response: InteractionResponse) =
        paired.respondInteraction(threadId, id, response)

    /**
     * The shorter steerTurn forwards to its own overload on paired; input items are not filled in
     * here.
     */
    override fun steerTurn(threadId: String, text: String?, attachments: List<Attachment>) =
        paired.steerTurn(threadId, text, attachments)

    override fun steerTurn(
        threadId: String,
        text: String?,
        attachments: List<Attachment>,
        inputItems: List<CodexInputItem>
    ) = paired.steerTurn(threadId, text, attachments, inputItems)

    override fun listProjects(harnessId: String?): List<CodexProject> = paired.listProjects(harnessId)
    override fun collaborationModes(harnessId: String?): JSONArray = paired.collaborationModes(harnessId)
    override fun skills(harnessId: String?): JSONArray = paired.skills(harnessId)
    override fun compactThread(threadId: String) = paired.compactThread(threadId)
    /**
     * The shorter startReview overload forwards separately; this class supplies no listener or
     * cancellation of its own.
     */
    override fun startReview(threadId: String, instructions: String?, target: JSONObject?): JSONObject =
        paired.startReview(threadId, instructions, target)

    override fun startReview(
        threadId: String,
        instructions: String?,
        target: JSONObject?,
        onEvent: TurnEventListener?,
        cancellation: TextTurnCancellation
    ): JSONObject =
        paired.startReview(threadId, instructions, target, onEvent, cancellation)

    /**
     * Catalog queries take a nullable harnessId and forward it unchanged.
     */
    override fun modelCatalog(harnessId: String?): ModelCatalog = paired.modelCatalog(harnessId)
    /**
     * Both thread-creation calls return the String produced by paired.
     */
    override fun newThread(options: ThreadOptions): String = paired.newThread(options)
    override fun newBackgroundThread(options: ThreadOptions): String = paired.newBackgroundThread(options)

    /**
     * The onDelta listener is handed straight to paired along with the options.
     */
    override fun startTurn(threadId: String, text: String?, options: SendOptions, onDelta: TextDeltaListener?): TurnHandle =
        paired.startTurn(threadId, text, options, onDelta)

    override fun renameChat(threadId: String, title: String) = paired.renameChat(threadId, title)
    override fun archiveChat(threadId: String) = paired.archiveChat(threadId)

    /**
     * The result String and any cancellation handling come from paired.
     */
    override fun send(
        threadId: String,
        text: String?,
        options: SendOptions,
        onDelta: TextDeltaListener?,
        cancellation: TextTurnCancellation
    ): String = paired.send(threadId, text, options, onDelta, cancellation)

    /**
     * The answer SDP returned here depends on paired and on the liveAnswerSdp given to the mock
     * transport.
     */
    override fun startLive(sessionId: String, offerSdp: String, options: LiveStartOptions): String =
        paired.startLive(sessionId, offerSdp, options)

    override fun appendLiveText(sessionId: String, text: String, role: String) =
        paired.appendLiveText(sessionId, text, role)

    override fun speakLive(sessionId: String, text: String) = paired.speakLive(sessionId, text)

    /**
     * Declared checked for Java callers, like listChats.
     */
    @Throws(TalvivelException::class)
    override fun voiceCatalog(harnessId: String?): VoiceCatalog =
        paired.voiceCatalog(harnessId)

    override fun selectVoice(voice: String, harnessId: String?) =
        paired.selectVoice(voice, harnessId)

    /**
     * The transcript list returned by paired may be null.
     */
    override fun stopLive(sessionId: String): List<LiveTranscriptLine>? = paired.stopLive(sessionId)
    override fun cancelReview(threadId: String) = paired.cancelReview(threadId)
    /**
     * Both cancelCurrentTurn overloads forward to the matching overload on paired.
     */
    override fun cancelCurrentTurn() = paired.cancelCurrentTurn()

    override fun cancelCurrentTurn(cancellation: TextTurnCancellation) =
        paired.cancelCurrentTurn(cancellation)

    /**
     * The Runnable returned by paired may be null.
     */
    override fun captureCurrentTurnCancellation(): Runnable? = paired.captureCurrentTurnCancellation()
    override fun verifyPairing(): PairingStatus = paired.verifyPairing()
    override fun detach() = paired.detach()
    override fun disconnect() = paired.disconnect()
    /**
     * Closing only detaches and does not call disconnect, so a try-with-resources or use block
     * ends with detach behaviour.
     */
    override fun close() = detach()
}
