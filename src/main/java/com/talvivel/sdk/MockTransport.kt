/*
 * Simulates the Talvivel bridge in memory: `requestJson` and the stream methods dispatch on the
 * request path into per-chat state kept in `chats`, and every read or write of that state happens
 * under the single `lock`. Message and review paths go through `runTurn`. It claims the chat,
 * promotes queued interactions, waits on `lock` until they are answered, then calls the handler
 * outside the lock and records history in a final locked step. Any change that can unblock a
 * waiting turn (a response, an interrupt, `stop`) calls `lock.notifyAll()`. Connection changes are
 * published through `ConnectionEvents`, and `connected()` is checked before and again inside each
 * locked section.
 */
package com.talvivel.sdk

import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * An in-memory bridge. Chats, turns, interactions and Live sessions are simulated under one lock.
 *
 * @property reply Text returned by a turn when no handler is supplied.
 * @property sdp SDP answer for Live sessions; nonnull enables Live capabilities.
 * @property backgroundReviews Keeps a review active in the background until [finishReview] or an interrupt ends it.
 * @property handler Optional handler invoked for message turns and reviews.
 */
internal class MockTransport(
    initialAccess: AccessLevel,
    private val reply: String,
    files: Map<String, ByteArray>,
    private val sdp: String?,
    private val backgroundReviews: Boolean,
    private val handler: MockTurnHandler?,
) : TalvivelTransport {
    /**
     * Monitor for all mutable state here, including each `Turn`'s maps; `runTurn` also waits on
     * it, so code that answers, cancels or clears a turn must call `notifyAll` or the waiter
     * sleeps until its delay ends.
     */
    private val lock = Object()
    /**
     * Starts at CONNECTED_RELAY, so requests succeed until `change` or `close` moves it elsewhere.
     */
    private val events = ConnectionEvents(ConnectionState.CONNECTED_RELAY)
    /**
     * Snapshot taken once at construction; `create` builds every non-Chat chat's workspace from
     * it, and Chat-level chats get an empty one instead.
     */
    private val seed = MockWorkspace(files).snapshot()
    private val chats = linkedMapOf<String, Chat>()
    /**
     * Only incremented under `lock` in `change`, so each published state carries a larger revision
     * than the one before.
     */
    private var revision = 0L
    /**
     * Bridge-wide level, set only by `requestAccess`; `grant` compares each request's required
     * level against it.
     */
    public var access: AccessLevel = initialAccess
        private set
    /**
     * Changed only through `/v1/voices/select`, which accepts just "maple" or "juniper".
     */
    private var voice = "maple"

    override val connectionState: ConnectionState
        get() = events.state

    override fun observeConnection(listener: ConnectionStateListener): AutoCloseable = events.subscribe(listener)

    /**
     * Ends the background review [turnId] of chat [threadId].
     *
     * @param threadId Review chat identifier.
     * @param turnId Review turn identifier.
     * @return False when no such background review is active.
     */
    public fun finishReview(threadId: String, turnId: String): Boolean = synchronized(lock) {
        val chat = chats[threadId] ?: return@synchronized false
        val review = chat.active ?: return@synchronized false
        // Foreground turns and reviews with another id are left alone; those end in `runTurn`'s
        // `finally` or through an interrupt.
        if (review.background && review.id == turnId) {
            chat.active = null
            true
        } else {
            false
        }
    }

    /**
     * Shared teardown for a chat. A background review is dropped outright, while a foreground turn
     * is only flagged cancelled, so its running `runTurn` throws at its next `check()` and clears
     * `active` in its `finally`. With `keepReview`, the background review and queued interactions
     * survive. An ended Live session is kept in `stopped` so `live(id, includeStopped = true)` can
     * still return it.
     */
    private fun stop(chat: Chat, keepReview: Boolean = false) {
        if (chat.active?.background == true) {
            if (!keepReview) chat.active = null
        } else {
            chat.active?.cancelled = true
        }
        if (!keepReview) chat.queued.clear()
        chat.live?.let {
            it.end()
            chat.stopped = it
        }
        chat.live = null
        // Wakes a `runTurn` blocked in its wait loop so it sees the cancellation now rather than
        // at its deadline.
        lock.notifyAll()
    }

    /**
     * Changes the connection state. Any state other than a LAN or relay connection stops every chat;
     * an offline or reconnecting bridge keeps background reviews and queued interactions.
     *
     * @param state State observed by every subsequent request.
     */
    public fun change(state: ConnectionState) {
        // The stop step and the revision bump happen under the lock; publishing happens
        // afterwards, outside it. For example, BRIDGE_OFFLINE keeps background reviews and queued
        // interactions but still cancels foreground turns and ends Live, while DISCONNECTED clears
        // everything.
        val publishedRevision = synchronized(lock) {
            if (state !in setOf(ConnectionState.CONNECTED_LAN, ConnectionState.CONNECTED_RELAY)) {
                val keepReview = state == ConnectionState.BRIDGE_OFFLINE || state == ConnectionState.RECONNECTING
                chats.values.forEach { stop(it, keepReview = keepReview) }
            }
            ++revision
        }
        events.publish(state, publishedRevision)
    }

    /** Moves to [ConnectionState.DISCONNECTED], stopping every chat. */
    override fun close() = change(ConnectionState.DISCONNECTED)

    /**
     * Declared `Nothing`, so it can end an elvis chain such as `chats[id] ?: fail(...)`.
     */
    private fun fail(status: Int, code: String): Nothing = throw httpFailure(status, code, true)

    /**
     * Reads the published state; PAIRING_REVOKED gets its own exception, and every other
     * non-connected state reports the bridge as offline.
     */
    private fun connected() = when (connectionState) {
        ConnectionState.CONNECTED_LAN, ConnectionState.CONNECTED_RELAY -> Unit
        ConnectionState.PAIRING_REVOKED -> throw PairingRevokedException()
        else -> throw BridgeOfflineException()
    }

    /**
     * Unknown and archived ids both fail with 404 "not_found"; callers hold `lock` when calling
     * this.
     */
    private fun chat(id: String) = chats[id] ?: fail(404, "not_found")

    private fun grant(required: AccessLevel) {
        if (!access.permits(required)) fail(403, "access_denied")
    }

    /**
     * Checks the level the chat was created at, not the bridge level, which `grant` covers
     * separately.
     */
    private fun full(chat: Chat) {
        if (chat.access != AccessLevel.FULL_AGENT) fail(403, "access_denied")
    }

    /**
     * Runs [action] on the workspace of chat [id]; chats with Chat access have no workspace.
     */
    public fun <T> workspace(id: String, action: (MockWorkspace) -> T): T = synchronized(lock) {
        // The lock is reentrant, so `requestThread` and `runTurn` can call this while already
        // holding it; `action` runs under the lock.
        connected()
        val chat = chat(id)
        grant(chat.access)
        if (chat.access == AccessLevel.CHAT) fail(403, "access_denied")
        action(chat.workspace)
    }

    /**
     * Queues an interaction for the next turn of a Full Agent chat. Fails while the chat is busy or
     * already holds 16 queued interactions.
     *
     * @param id Existing chat.
     * @param kind Requested interaction family.
     * @param data Interaction parameters.
     * @return Interaction identifier.
     */
    public fun enqueue(id: String, kind: InteractionKind, data: JSONObject): String = synchronized(lock) {
        connected()
        val chat = chat(id)
        grant(chat.access)
        full(chat)
        // A busy chat rejects queuing; the size check allows at most 16 entries, so the 17th call
        // fails with 409.
        if (chat.active != null || chat.live != null || chat.queued.size >= 16) fail(409, "thread_busy")
        val key = UUID.randomUUID().toString()
        // Expiry is five minutes from now, but `runTurn` replaces both the turn id and the expiry
        // when it promotes the entry.
        chat.queued += CodexInteraction(key, "mock-turn", null, kind, System.currentTimeMillis() + 300_000, mockOffer(kind, data))
        key
    }

    /**
     * Returns the running Live session of chat [id], or its stopped one when [includeStopped] is set.
     */
    public fun live(id: String, includeStopped: Boolean = false): MockLive = synchronized(lock) {
        connected()
        val chat = chat(id)
        grant(chat.access)
        // A running session wins; a stopped one is returned only when asked, otherwise 409
        // "live_inactive".
        chat.live ?: chat.stopped?.takeIf { includeStopped } ?: fail(409, "live_inactive")
    }

    override fun requestAccess(access: AccessLevel, timeoutMs: Int, onSas: ((String) -> Unit)?): JSONObject {
        connected()
        // An upgrade is any level the current access doesn't permit; downgrades and repeats skip
        // the SAS callback.
        val upgrade = synchronized(lock) { !this.access.permits(access) }
        // The callback runs outside the lock, so the connection may change meanwhile; that is why
        // `connected()` is checked again below.
        if (upgrade) onSas?.invoke("123-456")
        return synchronized(lock) {
            connected()
            this.access = access
            // Chats whose creation level the new access no longer permits are fully stopped, but
            // they stay in `chats`.
            chats.values.filterNot { access.permits(it.access) }.forEach { stop(it) }
            JSONObject().put("access", access.wireName)
        }
    }

    private fun capabilities(): JSONObject {
        val media = listOf(
            "image/jpeg", "image/png", "image/webp",
            "audio/wav", "audio/ogg", "audio/mpeg", "audio/mp4", "audio/m4a",
            "application/pdf", "application/json", "text/plain", "text/csv",
        )
        // The three Live-related flags and the transport name all depend on whether an SDP answer
        // was supplied.
        val enabled = sdp != null
        val caps = HarnessCapabilities(
            true, media, true, enabled, enabled, enabled,
            if (enabled) "openai-webrtc-sdp" else "none", true, true, AccessLevel.FULL_AGENT,
        )
        return BridgeCapabilities(2, "mock", "codex", listOf(HarnessDescriptor("codex", "Codex", "ready", true, caps))).toJson()
    }

    private fun create(body: JSONObject): JSONObject {
        // A missing or unrecognised "access" falls back to the bridge level, and `grant` then
        // checks that level.
        val required = AccessLevel.fromWire(body.opt("access")) ?: access
        grant(required)
        // A working directory is accepted only for Full Agent chats.
        if (body.has("cwd") && required != AccessLevel.FULL_AGENT) fail(403, "access_denied")
        // Live functions or voice mode need an SDP answer, so without one the request fails with
        // 501.
        if (sdp == null && (body.has("liveFunctions") || body.opt("mode") == "voice")) fail(501, "live_unavailable")
        val id = UUID.randomUUID().toString()
        chats[id] = Chat(
            required,
            body.optString("title", "Preview chat"),
            body.optJSONArray("liveFunctions"),
            MockWorkspace(if (required == AccessLevel.CHAT) emptyMap() else seed),
        )
        return JSONObject().put("threadId", id).put("access", required.wireName)
    }

    /**
     * Serves the bridge endpoints from in-memory state; message and review paths run a turn.
     *
     * @param path Endpoint path or chat-scoped operation suffix.
     * @param body Request body.
     */
    public override fun requestJson(
        path: String,
        body: JSONObject,
        timeoutMs: Int,
        limitBytes: Int,
        cancelSignal: TransportCancellation?,
    ): JSONObject {
        // Checked before any lock so an offline bridge or an already-cancelled request fails fast.
        connected()
        cancelSignal?.check()
        if (body.has("harnessId") && body.opt("harnessId") != "codex") fail(503, "harness_unavailable")
        // Turn paths lock on their own inside `runTurn`, so they are not wrapped in the lock
        // below.
        if (path.endsWith("/messages") || path.endsWith("/review")) {
            return runTurn(path, body, timeoutMs, stream = false, null, cancelSignal, null)
        }
        if (path.contains("/live/")) {
            // For "/v1/threads/abc/live/stop" this gives id "abc" and action "live/stop".
            val id = path.removePrefix("/v1/threads/").substringBefore('/')
            val channel = live(id)
            val action = path.substringAfter("/$id/")
            // The session handles the action outside the lock.
            val value = channel.handle(action, body, cancelSignal)
            // The session moves to `stopped` only if the chat still holds this same instance, so a
            // session started or stopped meanwhile is not overwritten.
            if (action == "live/stop") synchronized(lock) { chats[id]?.takeIf { it.live === channel }?.let { it.stopped = channel; it.live = null } }
            return value
        }
        return synchronized(lock) {
            // Checked again under the lock because the state may have changed since the check at
            // entry.
            connected()
            when (path) {
            "/v1/capabilities" -> capabilities()
            "/v1/models" -> ModelCatalog(
                listOf(TextModel("mock", "Preview", listOf("medium"), "medium", true, listOf("text", "image", "audio"))),
                TextModelDefaults("mock", "medium"),
            ).toJson()
            "/v1/voices" -> JSONObject().put("currentVoice", voice).put("voices", JSONArray(listOf(
                JSONObject(mapOf("voice" to "maple", "name" to "Maple")),
                JSONObject(mapOf("voice" to "juniper", "name" to "Juniper")),
            )))
            "/v1/session" -> JSONObject().put("paired", true).put("capabilities", JSONObject(mapOf("openOnComputer" to false, "gameStream" to false, "access" to access.wireName)))
            "/v1/collaboration-modes" -> JSONObject().put("modes", JSONArray())
            "/v1/threads/list" -> ChatListPage(chats.map { (k, v) -> ChatSummary(k, v.title, v.updated) }.sortedByDescending { it.updatedAt }, null).toJson()
            "/v1/voices/select" -> {
                // Validated before `getString`, so an unknown or missing voice leaves the current
                // voice unchanged.
                if (body.opt("voice") !in listOf("maple", "juniper")) fail(400, "invalid_voice")
                voice = body.getString("voice"); JSONObject().put("currentVoice", voice)
            }
            "/v1/threads" -> create(body)
            "/v1/disconnect" -> JSONObject().put("disconnected", true)
            "/v1/skills", "/v1/projects" -> { grant(AccessLevel.FULL_AGENT); JSONObject().put(path.substringAfterLast('/'), JSONArray()) }
            else -> {
                val route = path.removePrefix("/v1/threads/")
                // For "/v1/threads/abc/rename" this gives id "abc" and action "rename".
                requestThread(route.substringBefore('/'), route.substringAfter('/'), body)
            }
        }
        }
    }

    private fun requestThread(id: String, action: String, body: JSONObject): JSONObject {
        val chat = chat(id)
        // Actions in this first group need only an existing chat; they run before the access check
        // that follows.
        when (action) {
            "open-on-computer" -> fail(501, "open_unavailable")
            "rename" -> { chat.title = body.getString("title"); return JSONObject().put("renamed", true) }
            "archive" -> { stop(chat); chats.remove(id); return JSONObject().put("archived", true) }
            "image" -> {
                val image = chat.images[body.getString("id")] ?: fail(404, "not_found")
                return JSONObject().put("mediaType", image.mediaType).put("data", image.toJson().getString("data"))
            }
            "history" -> return ChatHistoryPage(chat.messages, null, chat.access).toJson()
        }
        // Every action past this point requires the bridge to still permit the chat's level.
        grant(chat.access)
        val turn = chat.active
        when (action) {
            "interactions" -> { full(chat); return JSONObject().put("interactions", JSONArray((turn?.pending?.values ?: emptyList<CodexInteraction>()).filter { !body.has("id") || it.id == body.opt("id") }.map { it.toJson() })) }
            "interactions/respond" -> {
                full(chat); val key = body.getString("id"); val interaction = turn?.pending?.get(key)
                // Answering fails with 409 when there is no active turn, the turn is cancelled,
                // the id isn't pending, or it has passed its expiry.
                if (turn == null || interaction == null || turn.cancelled() || interaction.expiresAt <= System.currentTimeMillis()) fail(409, "interaction_expired")
                if (!mockAccepts(interaction, body)) fail(400, "invalid_interaction_response")
                // The response is stored as a reparsed copy. Removing the entry and notifying lets
                // `runTurn`'s wait loop finish once `pending` is empty.
                turn.responses[key] = JSONObject(body.toString()); turn.pending.remove(key); lock.notifyAll(); return JSONObject().put("resolved", true)
            }
            "live" -> {
                if (sdp == null) fail(501, "live_unavailable")
                // Live needs an idle chat: no running session and no active turn.
                if (chat.live != null || turn != null) fail(409, "thread_busy")
                val functions = body.optJSONArray("liveFunctions")
                // A supplied catalog must match the one the chat was created with after both are
                // sorted by name, so order doesn't matter.
                if (functions != null && !mockEqual(normalized(chat.functions), normalized(functions))) {
                    fail(409, "live_catalog_mismatch")
                }
                // A new session discards any previously stopped one.
                chat.live = MockLive(body.getString("sessionId"), functions); chat.stopped = null
                return JSONObject().put("sdp", sdp)
            }
            "workspace/list" -> return workspace(id) { it.list(body) }
            "workspace/read" -> return workspace(id) { it.read(body) }
            "compact" -> return JSONObject().put("compacted", true)
            "steer", "interrupt" -> {
                // `&&` binds tighter than `||`, so this fails when there is no turn, the turn is
                // cancelled, a reviewOnly request targets a non-review turn, or a given
                // clientTurnId names another turn.
                if (turn == null || turn.cancelled() ||
                    body.opt("reviewOnly") == true && !turn.review ||
                    body.has("clientTurnId") && body.opt("clientTurnId") != turn.id) fail(409, "no_active_turn")
                // A background review has no waiting `runTurn` to clear it, so an interrupt
                // removes it from the chat at once.
                return if (action == "interrupt") { turn.cancelled = true; if (turn.background) chat.active = null; lock.notifyAll(); JSONObject().put("interrupted", true) }
                else { if (body.has("inputItems")) full(chat); turn.steers += JSONObject(body.toString()); JSONObject().put("steered", true) }
            }
        }
        // Reached by any action neither group matched, including ones whose sub-checks returned
        // without result.
        fail(404, "not_found")
    }

    /**
     * Runs a streaming turn and returns its reply text.
     */
    public override fun requestNdjsonStream(
        path: String,
        body: JSONObject,
        timeoutMs: Int,
        onDelta: TextDeltaListener?,
        cancelSignal: TransportCancellation?,
        onEvent: TurnEventListener?,
    ): String =
        runTurn(path, body, timeoutMs, stream = true, onDelta, cancelSignal, onEvent).getString("reply")

    /** Runs a streaming turn and returns its final result. */
    override fun requestJsonStream(
        path: String,
        body: JSONObject,
        timeoutMs: Int,
        limitBytes: Int,
        onDelta: TextDeltaListener?,
        cancelSignal: TransportCancellation?,
        onEvent: TurnEventListener?,
    ): JSONObject = runTurn(path, body, timeoutMs, stream = true, onDelta, cancelSignal, onEvent)

    private fun runTurn(
        path: String,
        body: JSONObject,
        timeoutMs: Int,
        stream: Boolean,
        onDelta: TextDeltaListener?,
        signal: TransportCancellation?,
        listener: TurnEventListener?,
    ): JSONObject {
        // For "/v1/threads/abc/messages" this gives thread id "abc".
        val threadId = path.removePrefix("/v1/threads/").substringBefore('/')
        // The turn is built before locking; a body without "clientTurnId" makes `getString` throw
        // here.
        val turn = Turn(body.getString("clientTurnId"), path.endsWith("/review"), signal)
        // Claim phase: validate access and busy state under the lock, mark the turn active, then
        // move the chat's queued interactions onto it.
        val emitted = synchronized(lock) {
            connected()
            val chat = chat(threadId)
            grant(chat.access)
            if (turn.review || body.has("inputItems") || body.has("collaborationMode")) full(chat)
            if (chat.active != null || chat.live != null) fail(409, "thread_busy")
            // Structured output cannot be produced from the fixed reply, so it needs a handler.
            if (body.has("outputSchema") && handler == null) throw TalvivelException("Supply a turn handler", "mock_fixture_required")
            turn.check()
            chat.active = turn
            // Queued interactions move to this turn with a fresh expiry.
            val promoted = chat.queued.map { it.copy(turnId = turn.id, expiresAt = System.currentTimeMillis() + 300_000) }
            chat.queued.clear()
            promoted.forEach { turn.pending[it.id] = it }
            promoted
        }
        // A cancel from the caller's signal wakes the wait loop; the registration is closed in
        // `finally`.
        val cancellation = signal?.onCancel { synchronized(lock) { lock.notifyAll() } }
        try {
        listener?.onEvent(TurnEvent.TurnStarted(turn.id))
        // Each listener gets a reparsed copy of the interaction data, separate from the one kept
        // in `pending`.
        emitted.forEach { listener?.onEvent(TurnEvent.InteractionRequested(it.copy(data = JSONObject(it.data.toString())))) }
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs.toLong())
        // Waits until every pending interaction is answered; fails at the deadline or the earliest expiry.
        synchronized(lock) {
            // Each wake recomputes the wait. With `timeoutMs` 1000 and expiries five minutes away,
            // the delay is about 1000 ms, and at the deadline it reaches 0 and fails as
            // "interaction_expired". A non-positive delay fails before `wait`, where a delay of 0
            // would mean waiting forever.
            while (turn.pending.isNotEmpty()) {
                turn.check()
                val msCap = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
                val next = turn.pending.values.minOf { it.expiresAt }
                val delay = minOf(msCap, next - System.currentTimeMillis())
                if (delay <= 0) fail(409, "interaction_expired")
                lock.wait(delay)
            }
            turn.check()
        }
        // Every promoted interaction is reported as answered, since the loop only exits once
        // `pending` is empty.
        emitted.forEach { listener?.onEvent(TurnEvent.InteractionResolved(it.id, "answered")) }
        if (turn.review && backgroundReviews) {
            // The active turn is replaced by a new background `Turn` with the same id and no
            // signal; because it is a different instance, the `finally` below leaves it in place.
            synchronized(lock) { turn.check(); connected(); val chat = chat(threadId); grant(chat.access); chat.active = Turn(turn.id, true, null).also { it.background = true } }
            return JSONObject().put("started", true).put("reviewThreadId", threadId).put("turnId", turn.id)
        }
        val attachments = body.optJSONArray("attachments")?.let(SdkOptions::attachments) ?: emptyList()
        // Everything except the id, text and attachments is handed to the handler as opaque
        // options.
        val opaqueOptions = JSONObject().apply { body.keys().forEach { if (it !in setOf("clientTurnId", "text", "attachments")) put(it, body.opt(it)) } }
        // Access is re-read under the lock, responses are snapshotted, and the cancel and steer
        // lambdas let the handler poll live state while it runs.
        val request = MockTurnRequest(
            threadId,
            synchronized(lock) { chat(threadId).access },
            body.optString("text", ""),
            attachments,
            stream,
            JSONObject(opaqueOptions.toString()),
            turn.review,
            turn.responses.toMap(),
            { turn.cancelled() },
            { synchronized(lock) { turn.steers.map { JSONObject(it.toString()) } } },
        )
        // The handler runs without the lock, so responses, steers and interrupts can arrive while
        // it works; without a handler the fixed reply is used.
        val outcome = handler?.handle(request) ?: MockTurnOutcome(reply)
        turn.check()
        val text = TextReply.requireSize(outcome.reply)
        if (body.has("outputSchema")) {
            // Only `IllegalArgumentException` from validation is mapped to the structured-output
            // error.
            try { AttachmentJson(text).validate() } catch (_: IllegalArgumentException) {
                throw TalvivelException("Expected a JSON reply", "invalid_structured_output")
            }
        }
        // Generated before any delta so the streamed delta and the stored assistant message share
        // one id.
        val assistant = UUID.randomUUID().toString()
        outcome.events.forEach {
            turn.check()
            listener?.onEvent(it)
        }
        // Streaming sends the whole reply as a single delta; reviews and empty replies send none.
        if (stream && !turn.review && text.isNotEmpty()) {
            onDelta?.onDelta(text)
            listener?.onEvent(TurnEvent.MessageDelta(assistant, text))
        }
        return synchronized(lock) {
            turn.check(); connected()
            val chat = chat(threadId); grant(chat.access)
            // Goes through `workspace`, which also fails with 403 for Chat-level chats that have
            // file changes.
            if (outcome.updatedFiles.isNotEmpty() || outcome.deletedPaths.isNotEmpty()) workspace(threadId) { it.update(outcome.updatedFiles, outcome.deletedPaths) }
            if (!turn.review) {
                val images = attachments.filter { it.mediaType.startsWith("image/") }.map { image ->
                    val key = "${UUID.randomUUID()}.${if (image.mediaType == "image/jpeg") "jpg" else image.mediaType.substringAfter('/')}"
                    chat.images[key] = image; key
                }
                val history = body.optJSONArray("inputItems")?.elements()?.map { CodexInputItem.fromJson(it as JSONObject) } ?: emptyList()
                // The user message records the image keys, the audio attachment count and any
                // input items parsed from the body.
                chat.messages += ChatMessage(UUID.randomUUID().toString(), "user", request.text, images.size, images, attachments.count { it.mediaType.startsWith("audio/") }, history)
                chat.messages += ChatMessage(assistant, "assistant", text)
                // The timestamp is in epoch seconds, matching what `/v1/threads/list` sorts by.
                chat.updated = System.currentTimeMillis() / 1000
            }
            JSONObject().put("reply", text).apply {
                // Foreground reviews add the same identifiers that a background start returns.
                if (turn.review) put("type", "done").put("started", true).put("reviewThreadId", threadId).put("turnId", turn.id)
            }
        }
    } finally { cancellation?.close(); synchronized(lock) { chats[threadId]?.takeIf { it.active === turn }?.active = null } }
    }

    /**
     * Sorts rows by "name" for an order-independent comparison; null passes through, and a row
     * without "name" throws.
     */
    private fun normalized(list: JSONArray?): JSONArray? =
        list?.let { JSONArray(it.elements().sortedBy { row -> (row as JSONObject).getString("name") }) }

    private class Chat(
        val access: AccessLevel,
        var title: String,
        val functions: JSONArray?,
        val workspace: MockWorkspace,
    ) {
        /**
         * Epoch seconds, refreshed after each completed non-review turn.
         */
        var updated = System.currentTimeMillis() / 1000
        val messages = mutableListOf<ChatMessage>()
        /**
         * Keyed by the generated file name that the "image" action looks up.
         */
        val images = linkedMapOf<String, Attachment>()
        /**
         * Interactions waiting for the next turn, at most 16, moved onto that turn when it starts.
         */
        val queued = mutableListOf<CodexInteraction>()
        /**
         * Either a foreground turn owned by a running `runTurn` or a background review with no
         * waiter.
         */
        var active: Turn? = null
        var live: MockLive? = null
        /**
         * The last ended Live session, cleared when a new one starts.
         */
        var stopped: MockLive? = null
    }

    private class Turn(
        val id: String,
        val review: Boolean,
        val signal: TransportCancellation?,
    ) {
        /**
         * Interactions still awaiting an answer; `runTurn` blocks until this is empty.
         */
        val pending = linkedMapOf<String, CodexInteraction>()
        /**
         * Answers keyed by interaction id, kept after removal from `pending` and snapshotted for
         * the handler.
         */
        val responses = linkedMapOf<String, JSONObject>()
        val steers = mutableListOf<JSONObject>()
        var background = false
        /**
         * Volatile because `check()` reads it outside the lock, for example through the handler's
         * cancel lambda on another thread.
         */
        @Volatile var cancelled = false
        /**
         * True if the turn was interrupted or stopped locally, or if the caller's signal reports
         * cancellation.
         */
        fun cancelled() = cancelled || signal?.isCancelled == true
        fun check() { if (cancelled()) throw TurnCancelledException() }
    }
}
