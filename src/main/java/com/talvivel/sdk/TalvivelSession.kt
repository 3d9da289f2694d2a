/*
 * Declares the client-facing session contract for chats, workspace files, turns, reviews, live
 * voice, game streaming and access, plus a companion that creates sessions. Every pairing entry
 * point ends in pairInstallation, which checks a raw code, resolves the project identity, opens
 * that app's vault and hands off to RelayPairing.pair. restore and forget use the same per-app
 * vault, while fromTransport skips pairing and wraps a caller's transport directly. forget removes
 * the saved pairing before rebuilding a session from it, so the only thing that session does is
 * disconnect.
 */
package com.talvivel.sdk

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

interface TalvivelSession {
    fun listChats(cursor: String? = null, harnessId: String? = null): ChatListPage
    fun history(threadId: String, cursor: String? = null): ChatHistoryPage
    fun readImage(threadId: String, imageId: String): Attachment
    fun listWorkspaceFiles(
        threadId: String,
        prefix: String? = null,
        limit: Int? = null,
        includeHidden: Boolean = false,
    ): WorkspaceFileList
    fun listWorkspaceFiles(threadId: String): WorkspaceFileList = listWorkspaceFiles(threadId, null)
    fun listWorkspaceFiles(threadId: String, prefix: String?): WorkspaceFileList = listWorkspaceFiles(threadId, prefix, null)
    fun listWorkspaceFiles(threadId: String, prefix: String?, limit: Int?): WorkspaceFileList =
        listWorkspaceFiles(threadId, prefix, limit, false)
    fun readWorkspaceFile(threadId: String, path: String): WorkspaceFile
    fun readWorkspaceFileIfChanged(
        threadId: String,
        path: String,
        ifNoneMatchSha256: String,
    ): WorkspaceFile?
    fun openChat(threadId: String): ChatHistoryPage

    var eventListener: TurnEventListener?
    val currentThreadId: String?
    val connectionState: ConnectionState
    val activeLiveSessionId: String?
    fun observeConnection(listener: ConnectionStateListener): AutoCloseable
    fun capabilities(): BridgeCapabilities
    fun pendingInteractions(threadId: String): List<CodexInteraction>
    fun pendingInteractions(threadId: String, id: String?): List<CodexInteraction>
    fun respondInteraction(threadId: String, id: String, response: InteractionResponse)
    /**
     * This body-bearing overload passes an empty inputItems list to the four-argument form.
     * Because the other overload has no default for inputItems, calls that omit it resolve here,
     * and implementers only need to write the four-argument version.
     */
    fun steerTurn(
        threadId: String,
        text: String?,
        attachments: List<Attachment> = emptyList(),
    ) = steerTurn(threadId, text, attachments, emptyList())
    fun steerTurn(
        threadId: String,
        text: String?,
        attachments: List<Attachment> = emptyList(),
        inputItems: List<CodexInputItem>,
    )
    fun listProjects(harnessId: String? = null): List<CodexProject>
    fun collaborationModes(harnessId: String? = null): JSONArray
    fun skills(harnessId: String? = null): JSONArray
    fun compactThread(threadId: String)
    fun startReview(threadId: String, instructions: String? = null, target: JSONObject? = null): JSONObject
    /**
     * Unlike the three-argument startReview, this form has no defaults and takes an explicit
     * listener and cancellation token, so callers choose both.
     */
    fun startReview(
        threadId: String,
        instructions: String?,
        target: JSONObject?,
        onEvent: TurnEventListener?,
        cancellation: TextTurnCancellation,
    ): JSONObject
    fun cancelReview(threadId: String)
    fun modelCatalog(harnessId: String? = null): ModelCatalog
    /**
     * Default arguments are evaluated on each call, so every call without options gets its own new
     * ThreadOptions instance; newBackgroundThread behaves the same way.
     */
    fun newThread(options: ThreadOptions = ThreadOptions()): String
    fun newBackgroundThread(options: ThreadOptions = ThreadOptions()): String
    fun startTurn(
        threadId: String,
        text: String?,
        options: SendOptions = SendOptions(),
        onDelta: TextDeltaListener? = null,
    ): TurnHandle
    fun renameChat(threadId: String, title: String)
    fun archiveChat(threadId: String)
    /**
     * The default cancellation is a new TextTurnCancellation on each call, so two calls that both
     * omit it never share a token.
     */
    fun send(
        threadId: String,
        text: String?,
        options: SendOptions = SendOptions(),
        onDelta: TextDeltaListener? = null,
        cancellation: TextTurnCancellation = TextTurnCancellation(),
    ): String

    fun cancelCurrentTurn()
    fun cancelCurrentTurn(cancellation: TextTurnCancellation)
    fun captureCurrentTurnCancellation(): Runnable?

    fun startLive(
        sessionId: String,
        offerSdp: String,
        options: LiveStartOptions = LiveStartOptions(),
    ): String
    /**
     * When role is omitted, the text is sent with the role "developer".
     */
    fun appendLiveText(sessionId: String, text: String, role: String = "developer")
    fun speakLive(sessionId: String, text: String)
    fun voiceCatalog(harnessId: String? = null): VoiceCatalog
    fun selectVoice(voice: String, harnessId: String? = null)
    fun stopLive(sessionId: String): List<LiveTranscriptLine>?
    fun openOnComputer(threadId: String)
    val canOpenOnComputer: Boolean

    val canStreamGames: Boolean
    fun startGameStream(request: GameStreamRequest): GameStreamSession
    fun stopGameStream(sessionId: String)
    val grantedAccess: AccessLevel?

    fun requestAccess(access: AccessLevel): AccessLevel = requestAccess(access, null)

    /**
     * The single-argument requestAccess passes null for onSas, so implementations of this form
     * must accept a missing callback.
     */
    fun requestAccess(
        access: AccessLevel,
        onSas: ((String) -> Unit)?,
    ): AccessLevel

    fun verifyPairing(): PairingStatus

    fun detach()
    fun disconnect()

    companion object {
        /** Wraps a custom transport in a session. */
        @JvmStatic
        fun fromTransport(transport: TalvivelTransport): TalvivelSession =
            PairedSession(TransportSessionClient(transport, false, null))

        /** Pairs from an invitation link or a raw pair code. */
        @JvmStatic
        @JvmOverloads
        fun pair(
            invitation: String,
            context: Context,
            projectName: String? = null,
            appId: String = context.packageName,
            access: AccessLevel = AccessLevel.CHAT,
            onSas: (String) -> Unit = {},
        ): TalvivelSession = pair(
            invitation = invitation,
            context = context,
            projectName = projectName,
            appId = appId,
            access = access,
            relayCredentials = null,
            onSas = onSas,
        )

        /** Pairs from an invitation link or a raw pair code, using the given relay app credentials. */
        @JvmStatic
        fun pair(
            invitation: String,
            context: Context,
            projectName: String? = null,
            appId: String = context.packageName,
            access: AccessLevel = AccessLevel.CHAT,
            relayCredentials: RelayAppCredentials?,
            onSas: (String) -> Unit = {},
        ): TalvivelSession {
            val parsed = if (invitation.startsWith("talvivel://pair?")) PairingInvitation.parse(invitation) else null
            // The relay URL from the app credentials takes priority. The built-in default URL
            // applies only when there are no credentials or they have no trusted relay URL.
            return pairInstallation(
                invite = parsed,
                code = if (parsed == null) invitation else null,
                context = context,
                projectName = projectName,
                appId = appId,
                access = access,
                relayCredentials = relayCredentials,
                onSas = onSas,
                relayUrl = relayCredentials?.trustedRelayUrl
                    ?: "wss://relay.example/v2/client",
            )
        }

        // This overload passes null credentials, so relayUrl is either the caller's value or the
        // built-in default, never a credentials URL.
        @JvmStatic
        @JvmOverloads
        fun pairCode(
            code: String,
            context: Context,
            projectName: String? = null,
            appId: String = context.packageName,
            access: AccessLevel = AccessLevel.CHAT,
            onSas: (String) -> Unit = {},
            relayUrl: String = "wss://relay.example/v2/client",
        ): TalvivelSession = pairCode(
            code = code,
            context = context,
            projectName = projectName,
            appId = appId,
            access = access,
            relayCredentials = null,
            onSas = onSas,
            relayUrl = relayUrl,
        )

        /** Pairs from a raw pair code. */
        @JvmStatic
        fun pairCode(
            code: String,
            context: Context,
            projectName: String? = null,
            appId: String = context.packageName,
            access: AccessLevel = AccessLevel.CHAT,
            relayCredentials: RelayAppCredentials?,
            onSas: (String) -> Unit = {},
            relayUrl: String = relayCredentials?.trustedRelayUrl
                ?: "wss://relay.example/v2/client",
        ): TalvivelSession = pairInstallation(
            invite = null,
            code = code,
            context = context,
            projectName = projectName,
            appId = appId,
            access = access,
            relayCredentials = relayCredentials,
            onSas = onSas,
            relayUrl = relayUrl,
        )

        // From pair, exactly one of invite or code is non-null. pairCode always passes invite =
        // null with a code.
        private fun pairInstallation(
            invite: PairingInvitation?,
            code: String?,
            context: Context,
            projectName: String?,
            appId: String,
            access: AccessLevel,
            relayCredentials: RelayAppCredentials?,
            onSas: (String) -> Unit,
            relayUrl: String,
        ): TalvivelSession {
            // The result of RelayPairing.digits is discarded here. The call runs only for its
            // check, before any identity or vault work.
            if (code != null) {
                // Validate the code before touching the vault.
                RelayPairing.digits(code)
            }
            // From here on, identity.appId is used for the vault and for RelayPairing, not the
            // appId argument. The saved pairing is therefore keyed by whatever
            // ProjectIdentity.forApp resolves.
            val identity = ProjectIdentity.forApp(context, projectName, appId)
            val vault = PairingVault.forApp(context, identity.appId)
            // RelayPairing receives the application context, not the caller's context, so it does
            // not keep a reference to a short-lived context such as an Activity.
            val pairing = RelayPairing(
                context.applicationContext,
                identity.appId,
                vault,
                relayCredentials,
            )
            return pairing.pair(invite, code, identity, access, onSas, relayUrl)
        }

        /** Restores the saved pairing for appId, or returns null if there is none. */
        @JvmStatic
        @JvmOverloads
        fun restore(
            context: Context,
            appId: String = context.packageName,
        ): TalvivelSession? = restore(context, appId, null)

        // The no-credentials restore delegates here with relayCredentials = null. Credentials are
        // needed only to build RelayPairing and are not stored alongside the vault lookup.
        @JvmStatic
        fun restore(
            context: Context,
            appId: String = context.packageName,
            relayCredentials: RelayAppCredentials?,
        ): TalvivelSession? {
            val vault = PairingVault.forApp(context, appId)
            // When the vault has nothing saved, this returns null before any RelayPairing is
            // created, so no connection work starts.
            val existing = vault.read() ?: return null
            return RelayPairing(context.applicationContext, appId, vault, relayCredentials).restore(existing)
        }

        /** Takes the saved pairing out of the vault and disconnects it. */
        @JvmStatic
        @JvmOverloads
        fun forget(
            context: Context,
            appId: String = context.packageName,
        ) = forget(context, appId, null)

        // The no-credentials forget delegates here with null credentials.
        @JvmStatic
        fun forget(
            context: Context,
            appId: String = context.packageName,
            relayCredentials: RelayAppCredentials?,
        ) {
            val vault = PairingVault.forApp(context, appId)
            // If the vault has no pairing to hand over, forget returns silently, so calling it
            // twice or with no pairing is a no-op.
            val existing = vault.takeForExplicitUnpair() ?: return
            // The pairing is taken out of the vault before this restore, so the session is rebuilt
            // only from the in-memory copy and exists just to be shut down.
            val session = RelayPairing(context.applicationContext, appId, vault, relayCredentials).restore(existing)
            // Here forget calls disconnect rather than detach on the rebuilt session.
            session.disconnect()
        }
    }
}
