/*
 * Reads fields from the computer's JSON replies and throws TalvivelException when they are
 * malformed.
 */
package com.talvivel.sdk

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A missing capabilities object or access field still reaches fromWire; a null result throws.
 */
fun grantedAccessBy(reply: JSONObject): AccessLevel = AccessLevel.fromWire(
    reply
        .optJSONObject("capabilities")
        ?.opt("access"),
) ?: throw TalvivelException("Компьютер прислал неверный уровень доступа.")

/**
 * Accepts only an object with exactly one key, whose value is a String.
 */
private fun singleString(data: JSONObject, field: String): String {
    if (data.length() != 1) throw TalvivelException("Неверный формат ответа компьютера.")
    return data.opt(field) as? String
        ?: throw TalvivelException("Неверный формат ответа компьютера.")
}

/*
 * Wraps a TalvivelTransport in a session that sends JSON commands to a paired computer and tracks
 * the text turns and reviews running there. Most requests go through command or authenticated.
 * These first check that the session is open, and on PairingRevokedException they call
 * forgetRevoked, which retires the session and publishes PAIRING_REVOKED. Turns are built by
 * messageTurn or startReview, registered per thread in activeTurns by submitTurn, run on the
 * shared textIo pool and collected by awaitTurn. Cancellation asks the computer to interrupt, and
 * reviews it may still be running are kept in backgroundReviews for a later retry. State shared
 * between threads is guarded by turnLock, and retire is the one place that closes the session,
 * after which detach, disconnect or forgetRevoked close the transport and publish the final state.
 */

/**
 * The forget callback is handed out once by retire and run only by disconnect or forgetRevoked.
 * canStreamGames starts true only when it is requested and deviceKind is TV.
 */
class TransportSessionClient @JvmOverloads constructor(
    transport: TalvivelTransport,
    canOpenOnComputer: Boolean,
    access: AccessLevel?,
    forget: () -> Unit = {},
    canStreamGames: Boolean = false,
    private val deviceKind: DeviceKind? = null,
) {
    // Records a review the computer may still be running after its local turn ended. It is keyed
    // in backgroundReviews by clientTurnId, and its cancellation token lets a captured Runnable or
    // an expected token match it later by identity.
    private data class BackgroundReview(
        val thread: String,
        val clientTurnId: String,
        val cancellation: TextTurnCancellation,
    )

    private val transport = transport
    // State changes from the transport observer are published with 0L, and the final state from
    // finishConnection with Long.MAX_VALUE.
    private val changes = ConnectionEvents(transport.connectionState)

    @Volatile
    var canOpenOnComputer = canOpenOnComputer
        private set

    @Volatile
    var canStreamGames = canStreamGames && deviceKind == DeviceKind.TV
        private set

    @Volatile
    var grantedAccess = access
        private set

    @Volatile
    var currentThreadId: String? = null
        private set

    @Volatile
    var eventListener: TurnEventListener? = null
    // Guards activeTurns, backgroundReviews, pendingInterrupts, grantRevision, the turn flags and
    // the writes made by retire and prepareSessionCheck.
    private val turnLock = Any()
    // Raised by each successful requestAccess. prepareSessionCheck snapshots it, so a session
    // reply requested before a newer grant cannot overwrite that grant. Example: the snapshot is
    // 3, requestAccess raises it to 4 before the reply is applied, and the reply's access level is
    // ignored.
    private var grantRevision = 0L

    @Volatile
    private var open = true

    @Volatile
    private var revoked = false

    // Holds at most one turn per thread id, so submitTurn rejects a second turn on the same thread
    // with thread_busy. An entry outlives awaitTurn while its interruptPending flag is set, and
    // cancelTurn's finally block then removes it.
    private val activeTurns = LinkedHashMap<String, TextTurn<*>>()
    // Serializes createThread so only one thread-creation request is in flight at a time. It is
    // separate from turnLock, so a request that blocks for up to 30 s does not stall turn
    // bookkeeping.
    private val creationLock = Any()
    private val backgroundReviews = LinkedHashMap<String, BackgroundReview>()
    // Holds the clientTurnIds whose interrupt interruptReviews is sending, so concurrent callers
    // do not send the same interrupt twice.
    private val pendingInterrupts = linkedSetOf<String>()
    // retire takes this and sets it to null, so the callback leaves the session at most once.
    private var forgetPairing: (() -> Unit)? = forget
    private var connectionObserver: AutoCloseable? = null

    init {
        // Registers prepareSessionCheck only when the transport is an AdaptiveRelayTransport;
        // other transports skip this.
        (transport as? AdaptiveRelayTransport)?.prepareSessionCheck = ::prepareSessionCheck
        // A PAIRING_REVOKED state retires the session through forgetRevoked instead of being
        // published here, while every other state is forwarded unchanged.
        val observer = transport.observeConnection { state ->
            if (state == ConnectionState.PAIRING_REVOKED) forgetRevoked()
            else changes.publish(state, 0L)
        }
        // The observer callback may already have run forgetRevoked and cleared open. In that case
        // retire found no observer to close, so the observer is closed here instead of being
        // stored.
        synchronized(turnLock) {
            if (open) {
                connectionObserver = observer
            } else {
                observer.close()
            }
        }
    }

    val connectionState: ConnectionState get() = changes.state

    fun observeConnection(listener: ConnectionStateListener): AutoCloseable =
        changes.subscribe(listener)

    // Callers hold turnLock. With a selected thread this returns that thread's turn or null.
    // Without one, it returns the single active turn only when there are no background reviews, so
    // two active turns, or one turn plus a review, give null.
    private fun selectedTurn(): TextTurn<*>? {
        val selected = currentThreadId
        if (selected != null) return activeTurns[selected]
        return if (backgroundReviews.isEmpty()) activeTurns.values.singleOrNull() else null
    }

    // The thread's reviews are snapshotted before the reviewOnly interrupt is sent with a 5 s
    // timeout. Only the snapshot entries are removed afterwards, so reviews recorded while the
    // request was out are kept.
    fun cancelReview(threadId: String) {
        val id = checkedThread(threadId)
        val reviews = synchronized(turnLock) { backgroundReviews.values.filter { it.thread == id } }
        try {
            val response = command("/v1/threads/$id/interrupt", JSONObject().put("reviewOnly", true), 1024, 5_000)
            if (response.opt("interrupted") != true)
                throw TalvivelException("Компьютер не подтвердил остановку ревью.", "invalid_response")
        } catch (error: TalvivelException) {
            // no_active_turn means the computer has nothing left to stop, so the entries are
            // dropped while the error still reaches the caller. Other errors leave the entries for
            // a later retry.
            if (error.code == "no_active_turn") synchronized(turnLock) {
                reviews.forEach { backgroundReviews.remove(it.clientTurnId) }
            }
            throw error
        }
        synchronized(turnLock) { reviews.forEach { backgroundReviews.remove(it.clientTurnId) } }
    }

    // The computer is asked to interrupt only while the session is still open; after retire only
    // the local turn is cancelled.
    fun cancelCurrentTurn() = cancelTurn(interrupt = open)

    fun cancelCurrentTurn(expected: TextTurnCancellation) {
        // The token is marked before the lookup, so even when no turn matches, steerTurn later
        // refuses to steer with it because it checks isRequested.
        expected.requestCancellation()
        return cancelTurn(interrupt = open, expected = expected)
    }
    /** Detached sessions are terminal and return null. */
    fun captureCurrentTurnCancellation(): Runnable? = synchronized(turnLock) {
        // The turn's id and token are captured now, so the Runnable cancels this exact turn later
        // rather than whichever turn is selected when it runs.
        if (!open) return@synchronized null
        val turn = selectedTurn()
        if (turn != null) {
            val turnId = turn.clientTurnId
            val token = turn.cancellation
            return@synchronized Runnable { cancelTurn(interrupt = open, expected = token, expectedTurnId = turnId) }
        }
        val reviews = currentReviews()
        // The review list is a snapshot, and the Runnable checks open again because the session
        // may have been retired before it runs.
        if (reviews.isEmpty()) null else Runnable { if (open) interruptReviews(reviews) }
    }

    // Callers hold turnLock. Reviews on the selected thread come first; otherwise all reviews are
    // returned only if they share one thread. Example: reviews on A and B with C selected give an
    // empty list, and two reviews on A give both.
    private fun currentReviews(): List<BackgroundReview> {
        val reviews = backgroundReviews.values.toList()
        val selected = reviews.filter { it.thread == currentThreadId }
        return selected.ifEmpty {
            val first = reviews.firstOrNull() ?: return emptyList()
            if (reviews.all { it.thread == first.thread }) reviews else emptyList()
        }
    }

    // Finds the target under turnLock, either by token identity plus an optional turn id or by the
    // current selection. The cancelling flag lets only the first caller proceed, so each turn gets
    // at most one interrupt. Without a local turn, and only when interrupt is true, it falls back
    // to matching background reviews.
    private fun cancelTurn(interrupt: Boolean, expected: TextTurnCancellation? = null, expectedTurnId: String? = null) {
        val target: TextTurn<*>?
        val thread: String?
        val reviews: List<BackgroundReview>
        synchronized(turnLock) {
            target = if (expected != null) activeTurns.values.singleOrNull { it.cancellation === expected && (expectedTurnId == null || it.clientTurnId == expectedTurnId) }
            else selectedTurn()
            if (target != null) {
                if (target.cancelling) return
                target.cancelling = true
                // While this flag is set, awaitTurn's finally block leaves the turn in
                // activeTurns, so submitTurn keeps reporting thread_busy until the computer has
                // been asked to interrupt.
                target.interruptPending = true
                target.task.cancel(true)
                thread = target.thread
                reviews = emptyList()
            } else {
                thread = null
                if (!interrupt) return
                reviews = if (expected == null) currentReviews()
                else backgroundReviews.values.filter { expected === it.cancellation && (expectedTurnId == null || expectedTurnId == it.clientTurnId) }
            }
        }
        // With no local turn, the matched reviews are interrupted instead; an empty list sends
        // nothing.
        target ?: return interruptReviews(reviews)
        try {
            target.signal.cancel()
            // An interrupt is sent unless requestQueued is exactly false; both true and null lead
            // to the request.
            if (thread != null && interrupt && target.signal.requestQueued != false) {
                val delivered = bestEffortInterrupt(thread, target.clientTurnId)
                // An undelivered interrupt for a review is kept in backgroundReviews for a later
                // retry, while a delivered one clears any entry left for that turn.
                if (!delivered && target.isReview) synchronized(turnLock) { rememberReview(thread, target) }
                else if (delivered) synchronized(turnLock) { backgroundReviews.remove(target.clientTurnId) }
            }
        } finally {
            // awaitTurn skipped removing the turn while the interrupt was pending, so the turn is
            // removed here if it has already finished.
            synchronized(turnLock) {
                target.interruptPending = false
                if (target.finished) activeTurns.values.remove(target)
            }
        }
    }

    // Reviews are interrupted one at a time. A review is skipped when it has already left
    // backgroundReviews or another caller is sending its interrupt. The loop stops at the first
    // undelivered interrupt and leaves the remaining reviews for a later attempt.
    private fun interruptReviews(reviews: List<BackgroundReview>) {
        reviews.forEach { review ->
            val clientTurnId = review.clientTurnId
            if (synchronized(turnLock) { clientTurnId in backgroundReviews && pendingInterrupts.add(clientTurnId) }) try {
                val delivered = bestEffortInterrupt(review.thread, clientTurnId)
                if (delivered) synchronized(turnLock) { backgroundReviews.remove(clientTurnId) }
                if (!delivered) return
            } finally { synchronized(turnLock) { pendingInterrupts.remove(clientTurnId) } }
        }
    }

    private fun rememberReview(thread: String, turn: TextTurn<*>) {
        // Nothing is recorded after retire, so a closed session gains no new background reviews.
        if (open) backgroundReviews[turn.clientTurnId] = BackgroundReview(thread, turn.clientTurnId, turn.cancellation)
    }

    // Under turnLock, only the first call finds open true. It clears the selection and
    // capabilities, closes the observer and returns the forget callback; later calls return null.
    private fun retire(): (() -> Unit)? = synchronized(turnLock) {
        if (!open) return null
        open = false; currentThreadId = null
        canOpenOnComputer = false
        canStreamGames = false
        grantedAccess = null
        connectionObserver?.close(); connectionObserver = null
        val callback = forgetPairing; forgetPairing = null
        callback
    }

    // The turn list is copied under the lock and each turn is cancelled outside it, so interrupt
    // requests never hold turnLock. Each turn is matched by both token and id.
    private fun cancelAll(interrupt: Boolean) =
        synchronized(turnLock) { activeTurns.values.toList() }
            .forEach { cancelTurn(interrupt, expected = it.cancellation, expectedTurnId = it.clientTurnId) }
    /** Cancels local turns without asking the computer to interrupt them. */
    internal fun cancelLocalTurn() = cancelAll(interrupt = false)

    // Retires without running the forget callback or sending a disconnect request. Local turns are
    // cancelled without interrupts, and DISCONNECTED is published even if cancellation throws.
    fun detach() {
        retire() ?: return
        try {
            cancelLocalTurn()
        } finally {
            finishConnection(ConnectionState.DISCONNECTED)
        }
    }

    // Only the first retire continues. The steps run in order (forget callback, cancel turns with
    // interrupts, /v1/disconnect request, close), and the nested finally blocks let each step run
    // even when an earlier one throws. Interrupts are still sent because cancelAll passes
    // interrupt explicitly, even though open is already false.
    fun disconnect() {
        val callback = retire() ?: return
        try { callback() }
        finally {
            try { cancelAll(interrupt = true) } finally {
                try { bestEffort("/v1/disconnect") }
                finally {
                    finishConnection(ConnectionState.DISCONNECTED)
                }
            }
        }
    }

    private fun ensureOpen() {
        // Revocation is checked first, so a revoked session reports PairingRevokedException
        // instead of the generic closed error.
        if (revoked) throw PairingRevokedException()
        if (!open) throw TalvivelException("Подключение завершено.")
    }

    // A revocation thrown by the action retires the session before the exception is rethrown
    // unchanged.
    private inline fun <T> authenticated(crossinline action: () -> T): T {
        ensureOpen()
        return try { action() } catch (error: PairingRevokedException) {
            forgetRevoked()
            throw error
        }
    }

    private fun forgetRevoked() {
        // revoked is set before retire under the same lock, so any ensureOpen that sees the
        // session closed also sees it revoked. If the session was already closed, nothing is
        // published again.
        val callback = synchronized(turnLock) {
            if (!open) return
            revoked = true
            retire()
        } ?: return
        // TalvivelException from the forget callback is swallowed so the final state is still
        // published.
        try { callback() } catch (_: TalvivelException) {}
        finally { finishConnection(ConnectionState.PAIRING_REVOKED) }
    }

    private fun finishConnection(state: ConnectionState) {
        // The final state is published even when closing the transport throws.
        try { transport.close() } finally { changes.publish(state, Long.MAX_VALUE) }
    }

    /** Validates a session reply and applies its capabilities; grants made after this call are kept. */
    internal fun prepareSessionCheck(): (JSONObject) -> Unit {
        // The grant revision is snapshotted when the check is prepared, not when the reply
        // arrives.
        val observedGrantRevision = synchronized(turnLock) { grantRevision }
        return { response ->
            val capabilities = response.optJSONObject("capabilities")
            val openOnComputer = capabilities?.opt("openOnComputer") as? Boolean
            // A reply counts only when paired is the boolean true and capabilities.openOnComputer
            // is a boolean; false is accepted.
            if (response.opt("paired") != true || openOnComputer == null) {
                throw TalvivelException("Неверное подтверждение сопряжения.")
            }
            val canOpen = openOnComputer
            val canStream = deviceKind == DeviceKind.TV &&
                capabilities?.opt("gameStream") == true
            val grantedAccess = grantedAccessBy(response)
            synchronized(turnLock) {
                // A reply that arrives after the session closed throws here and leaves the cleared
                // capabilities untouched.
                ensureOpen()
                canOpenOnComputer = canOpen
                canStreamGames = canStream
                // grantedAccess is replaced only if no requestAccess succeeded since the snapshot,
                // while the capability flags are always updated.
                if (observedGrantRevision == grantRevision) {
                    this.grantedAccess = grantedAccess
                }
            }
        }
    }

    // Maps the outcome to a status. A revoked pairing gives REVOKED, and BridgeOfflineException or
    // a TalvivelException without a code gives OFFLINE. Any other coded error propagates to the
    // caller.
    fun verifyPairing(): PairingStatus = try {
        ensureOpen()
        try {
            val apply = prepareSessionCheck()
            apply(transport.requestJson("/v1/session", JSONObject(), 3_000, 4_096))
        } catch (error: PairingRevokedException) {
            forgetRevoked()
            throw error
        }
        PairingStatus.CONNECTED
    } catch (_: PairingRevokedException) { PairingStatus.REVOKED }
    catch (_: BridgeOfflineException) { PairingStatus.OFFLINE }
    catch (error: TalvivelException) {
        if (error.code == null) PairingStatus.OFFLINE else throw error
    }

    private fun selectThread(id: String) {
        synchronized(turnLock) {
            ensureOpen()
            currentThreadId = id
        }
    }

    // Used for the final disconnect request. Every failure is ignored, except that a revocation
    // still retires the session.
    private fun bestEffort(path: String) {
        try { transport.requestJson(path, JSONObject(), 2_500, 1_024) }
        catch (_: PairingRevokedException) { forgetRevoked() }
        catch (_: Exception) {}
    }
    /** Whether the failure interrupted the transport rather than being a definite answer from the computer. */
    internal fun isTransportInterruption(error: TalvivelException): Boolean {
        // An HTTP status means the computer itself answered, so the failure is never treated as an
        // interruption.
        if (error.httpStatus != null) return false
        if (error is BridgeOfflineException) return true
        if (error is PairingRevokedException || error is InvalidInvitationException ||
            error is AccessDeniedException || error is AccessChangedException ||
            error is TurnCancelledException || error is CodexAuthRequiredException ||
            error is CodexRateLimitedException || error is UnsupportedMediaTypeException ||
            error is ModelUnsupportedException || error is InteractionExpiredException ||
            error is InvalidInteractionResponseException || error is RelayQuotaExceededException ||
            error is RelayAppUnauthorizedException) return false
        // A failure with no code is treated as an interruption, and the listed codes are relay or
        // load failures that may succeed on retry.
        val code = error.code ?: return true
        return code in setOf(
            "session_expired", "handshake_failed", "invalid_relay_certificate",
            "relay_protocol_error", "relay_closed", "rate_limited", "bridge_busy", "busy",
        )
    }

    /** Single interrupt attempt; false means the interrupt may still be retried. */
    private fun bestEffortInterrupt(thread: String, clientTurnId: String): Boolean = try {
        transport.requestJson(
            "/v1/threads/$thread/interrupt", JSONObject().put("clientTurnId", clientTurnId), 2_500, 1_024,
        ).opt("interrupted") == true
    } catch (_: PairingRevokedException) {
        // Revocation counts as delivered because the session is retired and a retry would be
        // pointless.
        forgetRevoked(); true
    } catch (error: TalvivelException) {
        val status = error.httpStatus
        // 429 and 5xx answers may be retried, and any other definite answer counts as delivered.
        // Example: a 404 has a status, so isTransportInterruption returns false and the result is
        // true.
        when {
            status == 429 -> false
            status != null && status in 500..599 -> false
            !isTransportInterruption(error) -> true
            else -> false
        }
    } catch (_: Exception) { false }

    @Throws(Exception::class)
    fun capabilities(): BridgeCapabilities =
        BridgeCapabilities.parse(command("/v1/capabilities", JSONObject(), 65_536))

    // harnessId is validated before it is added; null gives an empty body.
    private fun harnessRequest(harnessId: String?) = JSONObject().also { body ->
        harnessId?.let { checkHarnessId(it); body.put("harnessId", it) }
    }

    fun modelCatalog(harnessId: String?): ModelCatalog =
        ModelCatalog.parse(command("/v1/models", harnessRequest(harnessId), 512 * 1_024, 15_000))

    // A request is an escalation when it asks for more than CHAT and the current grant does not
    // permit it. Only an escalation passes onSas and gets the 70 s timeout; other requests use 10
    // s.
    fun requestAccess(access: AccessLevel, onSas: ((String) -> Unit)?): AccessLevel {
        val escalation = access != AccessLevel.CHAT && grantedAccess?.permits(access) != true
        val timeout = if (escalation) 70_000 else 10_000
        val response = authenticated {
            transport.requestAccess(access, timeout, if (escalation) onSas else null)
        }
        val result = AccessLevel.fromWire(response.opt("access"))
            ?: throw TalvivelException("Компьютер не подтвердил новый уровень доступа.")
        // The computer must confirm exactly the requested level. On success grantRevision is
        // raised so pending session checks do not overwrite it.
        if (result != access) throw TalvivelException("Компьютер прислал другой уровень доступа.")
        synchronized(turnLock) { ensureOpen(); grantRevision += 1; grantedAccess = result }
        return result
    }

    // The reply has one of two shapes: a full interaction list, or an ids array of at most 16
    // distinct valid ids. For the ids shape, each interaction is fetched through
    // detailInteractions in order. With an explicit id, only that interaction is fetched.
    fun pendingInteractions(
        threadId: String,
        id: String? = null,
        cancel: TransportCancellation? = null,
    ): List<CodexInteraction> = authenticated {
        val path = "/v1/threads/${checkedThread(threadId)}/interactions"
        if (id != null) return@authenticated detailInteractions(path, cancel, id)
        val page = fetchInteractionPage(path, cancel, JSONObject())
        if (!page.has("ids")) return@authenticated CodexInteraction.list(page)
        val ids = page.optJSONArray("ids") ?: invalidInteractions()
        if (ids.length() > 16) invalidInteractions()
        val uniqueIds = (0 until ids.length()).map {
            (ids.opt(it) as? String)?.also(::checkInteractionId) ?: invalidInteractions()
        }
        if (uniqueIds.distinct().size != uniqueIds.size) invalidInteractions()
        uniqueIds.flatMap { detailInteractions(path, cancel, it) }
    }

    private fun invalidInteractions(): Nothing {
        throw TalvivelException("Компьютер прислал неверный список запросов Codex.")
    }

    private fun checkInteractionId(id: String) {
        try { CodexInteraction.checkId(id) } catch (_: IllegalArgumentException) {
            invalidInteractions()
        }
    }

    private fun fetchInteractionPage(
        path: String,
        transportSignal: TransportCancellation?,
        body: JSONObject,
    ): JSONObject = transport.requestJson(path, body, 4_000, 2 * 1_024 * 1_024, transportSignal)

    /** Large interactions arrive as JSON chunks that are joined by offset. */
    private fun detailInteractions(
        path: String,
        transportSignal: TransportCancellation?,
        requestId: String,
    ): List<CodexInteraction> {
        checkInteractionId(requestId)
        val request = JSONObject().put("id", requestId)
        val json = StringBuilder()
        // Reads at most 512 pages, and each chunk must be 1 to 131,072 characters, so a joined
        // reply is capped at 67,108,864 characters.
        repeat(512) {
            val page = fetchInteractionPage(path, transportSignal, request)
            if (!page.has("chunk")) {
                val list = CodexInteraction.list(page)
                // A plain list reply is accepted only before any chunk arrived, and each entry
                // must have the requested id.
                if (list.any { it.id != requestId } || (json.isNotEmpty() && list.isNotEmpty()))
                    invalidInteractions()
                return list
            }
            val chunk = page.opt("chunk") as? String ?: invalidInteractions()
            if (chunk.isEmpty() || chunk.length > 131_072) invalidInteractions()
            json.append(chunk)
            val next = page.opt("nextOffset")
            // A JSON null nextOffset ends the sequence, and the joined text must parse as one
            // interaction with the requested id.
            if (next == JSONObject.NULL) {
                val value = try { JSONObject(json.toString()) } catch (_: JSONException) {
                    invalidInteractions()
                }
                return listOf(CodexInteraction.parse(value).also { if (it.id != requestId) invalidInteractions() })
            }
            // nextOffset must equal the joined length. Example: a first chunk of 100 characters
            // needs nextOffset 100, and the next request then asks for offset 100.
            if (next != json.length) invalidInteractions()
            request.put("offset", json.length)
        }
        invalidInteractions()
    }

    fun respondInteraction(threadId: String, id: String, response: InteractionResponse) {
        // The id is checked before any request is sent.
        CodexInteraction.checkId(id)
        val body = response.toJson().put("id", id)
        val reply = command("/v1/threads/${checkedThread(threadId)}/interactions/respond", body, 1_024, 8_000)
        if (reply.opt("resolved") != true)
            throw TalvivelException("Компьютер не подтвердил ответ на запрос Codex.")
    }

    fun steerTurn(
        threadId: String,
        text: String?,
        attachments: List<Attachment> = emptyList(),
        inputItems: List<CodexInputItem> = emptyList(),
        expected: TextTurnCancellation? = null,
    ) {
        // Builds the message body first, so invalid input fails before any lock or request.
        val body = try {
            SendOptions(attachments = attachments, inputItems = inputItems).message(text, false)
        } catch (error: IllegalArgumentException) {
            throw TalvivelException("Введите уточнение до 16 КБ или приложите файл.")
        }
        synchronized(turnLock) {
            val turn = activeTurns[threadId]
            // With an expected token, steering is refused unless the thread's active turn uses
            // that very token and is not requested, cancelling, finished or done.
            if (expected != null && (turn == null || turn.cancellation !== expected ||
                    expected.isRequested || turn.cancelling || turn.finished || turn.task.isDone))
                throw TalvivelException("Нет активного поручения.", "no_active_turn")
            // When a turn is active on the thread, its clientTurnId is sent with the steer
            // request.
            turn?.let { body.put("clientTurnId", it.clientTurnId) }
        }
        val reply = command("/v1/threads/${checkedThread(threadId)}/steer", body, 1_024, 30_000)
        if (reply.opt("steered") != true)
            throw TalvivelException("Компьютер не принял уточнение.")
    }

    fun listProjects(harnessId: String?): List<CodexProject> =
        CodexProject.list(command("/v1/projects", harnessRequest(harnessId), 256 * 1_024, 15_000))

    fun collaborationModes(harnessId: String?): JSONArray =
        command("/v1/collaboration-modes", harnessRequest(harnessId), 256 * 1_024, 15_000)
            .optJSONArray("modes") ?: JSONArray()

    fun skills(harnessId: String?): JSONArray =
        command("/v1/skills", harnessRequest(harnessId), 512 * 1_024, 15_000)
            .optJSONArray("skills") ?: JSONArray()

    fun compactThread(threadId: String) {
        val reply = command("/v1/threads/${checkedThread(threadId)}/compact", JSONObject(), 1_024, 30_000)
        if (reply.opt("compacted") != true)
            throw TalvivelException("Компьютер не подтвердил сжатие контекста.")
    }

    fun startReview(
        threadId: String,
        instructions: String? = null,
        target: JSONObject? = null,
        onEvent: TurnEventListener? = null,
        cancellation: TextTurnCancellation = TextTurnCancellation(),
    ): JSONObject {
        val thread = checkedThread(threadId)
        // instructions and target are mutually exclusive, and instructions are limited by
        // checkText to 16,384.
        if (instructions != null && target != null)
            throw TalvivelException("Передайте либо instructions, либо target для startReview.")
        instructions?.let {
            try { checkText(it, 16_384) } catch (_: IllegalArgumentException) {
                throw TalvivelException("Некорректные инструкции ревью.")
            }
        }
        val listener = onEvent ?: eventListener
        val turn = TextTurn<JSONObject>(cancellation, true)
        val body = JSONObject().put("clientTurnId", turn.clientTurnId)
        instructions?.let { body.put("instructions", it) }
        // The target is deep-copied through its string form, so later changes by the caller do not
        // reach the request body.
        target?.let { body.put("target", JSONObject(it.toString())) }
        if (listener != null) body.put("events", true)
        // Admission is checked before queueing, again when the task starts, and once more under
        // the lock when the thread is assigned, so a token cancelled at any of these points stops
        // the review before the request.
        turn.checkAdmission()
        turn.prepare {
            turn.checkAdmission()
            synchronized(turnLock) { turn.checkAdmission(); turn.thread = thread }
            val reply = try {
                authenticated {
                    transport.requestJsonStream(
                        "/v1/threads/$thread/review", body, 300_000, TextReply.MAX_LINE_BYTES, null, turn.signal,
                        if (listener == null) null else TurnEventListener(turn::publishEvent),
                    )
                }
            } catch (error: TalvivelException) {
                // The review may already run on the computer; keep it so it can be interrupted later.
                if (turn.signal.requestQueued != false && isTransportInterruption(error))
                    synchronized(turnLock) { if (!turn.cancelling) rememberReview(thread, turn) }
                throw error
            }
            turn.check()
            // The request counts only if the computer confirms started is true.
            if (reply.opt("started") != true)
                throw TalvivelException("Компьютер не подтвердил запуск ревью.")
            synchronized(turnLock) {
                turn.check()
                // A started review replaces the background reviews left for this thread.
                backgroundReviews.values.removeAll { it.thread == thread }
                // A reply whose type is not done means the review is still running on the
                // computer, so it is kept for a later interrupt.
                if (reply.opt("type") != "done") rememberReview(thread, turn)
            }
            reply
        }
        submitTurn(thread, turn)
        return awaitTurn(thread, turn, null, listener)
    }

    fun newThread(options: ThreadOptions): String {
        // A new thread becomes the selected thread only after it was created.
        val id = createThread(options)
        selectThread(id)
        return id
    }

    // Creates a thread without changing the current selection.
    fun newBackgroundThread(options: ThreadOptions): String = createThread(options)

    private fun createThread(options: ThreadOptions): String {
        // Runs under creationLock. The reply must contain threadId plus, at most, one valid access
        // key. Example: {threadId, access} has length 2 and is accepted, while {threadId, other}
        // also has length 2 but no access key and is rejected.
        val id = synchronized(creationLock) {
            ensureOpen()
            try {
                val reply = transport.requestJson("/v1/threads", options.toJson(), 30_000, 1_024)
                if (reply.length() != if (reply.has("access")) 2 else 1)
                    throw TalvivelException("Неверный формат ответа компьютера.")
                if (reply.has("access") && AccessLevel.fromWire(reply.opt("access")) == null)
                    throw TalvivelException("Неверный формат ответа компьютера.")
                (reply.opt("threadId") as? String)?.let(::checkedThread)
            } catch (error: PairingRevokedException) {
                forgetRevoked()
                throw error
            }
        } ?: throw TalvivelException("Неверный формат ответа компьютера.")
        return id
    }

    internal fun send(
        threadId: String,
        text: String?,
        options: SendOptions,
        onDelta: TextDeltaListener?,
        cancellation: TextTurnCancellation,
    ): String {
        // Blocks until the turn completes and returns its text reply.
        val thread = checkedThread(threadId)
        val listener = options.onEvent ?: eventListener
        val turn = messageTurn(thread, text, options, onDelta, listener, cancellation)
        submitTurn(thread, turn)
        return awaitTurn(thread, turn, onDelta = onDelta, listener = listener)
    }

    internal fun startTurn(
        threadId: String,
        text: String?,
        options: SendOptions,
        onDelta: TextDeltaListener?,
        cancellation: TextTurnCancellation = TextTurnCancellation(),
    ): TurnHandle {
        // Returns at once with a handle, whose consume callback runs awaitTurn.
        val thread = checkedThread(threadId)
        val listener = options.onEvent ?: eventListener
        val turn = messageTurn(thread, text, options, onDelta, listener, cancellation)
        submitTurn(thread, turn)
        return TurnHandle(this, thread, turn).also {
            it.consume { awaitTurn(thread, turn, onDelta, listener) }
        }
    }

    private fun messageTurn(
        thread: String,
        text: String?,
        options: SendOptions,
        onDelta: TextDeltaListener?,
        listener: TurnEventListener?,
        cancellation: TextTurnCancellation,
    ): TextTurn<String> {
        val turn = TextTurn<String>(cancellation)
        turn.checkAdmission()
        // Events drive the message only when streaming is on and a listener exists.
        val eventDriven = options.stream && listener != null
        val body = try {
            options.message(text, eventDriven).put("clientTurnId", turn.clientTurnId)
        } catch (_: IllegalArgumentException) {
            throw TalvivelException("Введите сообщение до 16 КБ или приложите файл.")
        }
        turn.prepare {
            // Admission is checked again under turnLock before the thread is assigned, so a
            // cancellation made while the turn was queued stops it before the request.
            synchronized(turnLock) { turn.checkAdmission(); turn.thread = thread }
            val path = "/v1/threads/$thread/messages"
            val reply = authenticated {
                // Streaming reads NDJSON and forwards deltas and events through the turn's queues.
                // Otherwise one JSON reply of up to 6,291,584 bytes must contain a single reply
                // string.
                if (options.stream) transport.requestNdjsonStream(
                    path,
                    body,
                    300_000,
                    if (onDelta == null) null else TextDeltaListener(turn::publish),
                    turn.signal,
                    if (listener == null) null else TurnEventListener(turn::publishEvent),
                )
                else TextReply.requireSize(singleString(transport.requestJson(path, body, 300_000, TextReply.MAX_LINE_BYTES, turn.signal), "reply"))
            }
            turn.check()
            // A successful message turn on the thread drops that thread's background review
            // entries.
            synchronized(turnLock) { backgroundReviews.values.removeAll { it.thread == thread } }
            TextReply.requireSize(reply)
        }
        return turn
    }

    // Under turnLock this enforces one turn per thread and a unique cancellation token among
    // active turns. The pool has at most 4 threads and a SynchronousQueue, so a fifth concurrent
    // turn is rejected, its entry is rolled back and too_many_requests is thrown.
    private fun submitTurn(thread: String, turn: TextTurn<*>) {
        synchronized(turnLock) {
            ensureOpen()
            turn.checkAdmission()
            if (thread in activeTurns) {
                throw TalvivelException(
                    "В этом чате уже выполняется запрос.", "thread_busy",
                )
            }
            require(activeTurns.values.none { it.cancellation === turn.cancellation }) {
                "У каждого хода свой идентификатор отмены."
            }
            activeTurns[thread] = turn
            try {
                textIo.execute(turn.task)
            } catch (_: RejectedExecutionException) {
                activeTurns.remove(thread)
                throw TalvivelException("Слишком много одновременных запросов.", "too_many_requests")
            }
        }
    }

    private fun <T> awaitTurn(
        thread: String,
        turn: TextTurn<T>,
        onDelta: TextDeltaListener?,
        listener: TurnEventListener?,
    ): T {
        try {
            // Task cancellation becomes TurnCancelledException, and an interrupted wait cancels
            // the turn and restores the thread's interrupt flag before throwing. A failed task
            // rethrows its TalvivelException cause, or a generic one.
            return turn.await(onDelta, listener)
        } catch (_: CancellationException) {
            throw TurnCancelledException()
        } catch (_: InterruptedException) {
            cancelTurn(interrupt = open, expected = turn.cancellation)
            Thread.currentThread().interrupt()
            throw TurnCancelledException()
        } catch (error: ExecutionException) {
            // turn.check runs first, so a failure caused by cancellation surfaces as the turn's
            // own error.
            turn.check()
            throw error.cause as? TalvivelException ?: TalvivelException("Не удалось получить ответ от компьютера.")
        } finally {
            // A turn abandoned before its task finished is cancelled here. The map entry is
            // removed only when no interrupt is pending and the entry still holds this turn.
            if (!turn.task.isDone) cancelTurn(interrupt = open, expected = turn.cancellation)
            synchronized(turnLock) {
                turn.finished = true
                if (!turn.interruptPending && activeTurns[thread] === turn) activeTurns.remove(thread)
            }
        }
    }

    private fun page(path: String, cursor: String?, limit: Int, harnessId: String? = null) =
        command(path, harnessRequest(harnessId).also { body -> cursor?.let { body.put("cursor", checkedCursor(it)) } }, limit)

    @JvmOverloads
    @Throws(TalvivelException::class)
    fun listChats(cursor: String? = null, harnessId: String? = null): ChatListPage =
        parseChatList(page("/v1/threads/list", cursor, 512 * 1_024, harnessId))

    @JvmOverloads
    @Throws(TalvivelException::class)
    fun history(threadId: String, cursor: String? = null): ChatHistoryPage =
        parseHistory(page("/v1/threads/${checkedThread(threadId)}/history", cursor, 8 * 1_024 * 1_024))

    @Throws(TalvivelException::class)
    fun readImage(threadId: String, imageId: String): Attachment {
        val path = "/v1/threads/${checkedThread(threadId)}/image"
        // The image reply may be up to 12 MiB, and SdkOptions rejections become a
        // TalvivelException.
        val body = command(path, JSONObject().put("id", checkedImageId(imageId)), 12 * 1_024 * 1_024)
        return try {
            SdkOptions.downloadedImage(imageId, body)
        } catch (_: IllegalArgumentException) {
            throw TalvivelException("Компьютер прислал недопустимое фото.")
        }
    }

    @JvmOverloads
    @Throws(TalvivelException::class)
    fun listWorkspaceFiles(
        threadId: String,
        prefix: String? = null,
        limit: Int? = null,
        includeHidden: Boolean = false,
    ): WorkspaceFileList {
        val path = "/v1/threads/${checkedThread(threadId)}/workspace/list"
        val body = JSONObject().apply {
            prefix?.let { put("prefix", checkedWorkspacePath(it, true)) }
            limit?.let { put("limit", checkedWorkspaceLimit(it)) }
            if (includeHidden) put("includeHidden", true)
        }
        // When no limit is given, 500 is passed to the parser.
        return parseWorkspaceList(command(path, body, 2 * 1_024 * 1_024), prefix, limit ?: 500)
    }

    @Throws(TalvivelException::class)
    fun readWorkspaceFile(threadId: String, path: String): WorkspaceFile =
        downloadWorkspaceFile(threadId, path, ifNoneMatchSha256 = null)
            ?: throw TalvivelException("Компьютер не прислал содержимое файла.")

    @Throws(TalvivelException::class)
    fun readWorkspaceFileIfChanged(
        threadId: String,
        path: String,
        ifNoneMatchSha256: String,
    ): WorkspaceFile? = downloadWorkspaceFile(
        threadId,
        path,
        checkedWorkspaceDigest(ifNoneMatchSha256),
    )

    private fun downloadWorkspaceFile(
        threadId: String,
        path: String,
        ifNoneMatchSha256: String?,
    ): WorkspaceFile? {
        val route = "/v1/threads/${checkedThread(threadId)}/workspace/read"
        // The ifNoneMatch digest is sent only when given.
        val body = JSONObject().put("path", checkedWorkspacePath(path)).apply {
            ifNoneMatchSha256?.let { put("ifNoneMatch", it) }
        }
        return parseWorkspaceFile(command(route, body, 12 * 1_024 * 1_024), path, ifNoneMatchSha256)
    }

    @Throws(TalvivelException::class)
    fun openChat(threadId: String): ChatHistoryPage {
        // History is loaded before the thread is selected, so a failed load leaves the current
        // selection unchanged.
        val page = history(threadId)
        selectThread(threadId)
        return page
    }

    @Throws(TalvivelException::class)
    fun openOnComputer(threadId: String) {
        // Relies on the capability flag set by the last session check or by the constructor.
        if (!canOpenOnComputer) throw TalvivelException("Открытие чата на компьютере недоступно.")
        if (page("/v1/threads/${checkedThread(threadId)}/open-on-computer", null, 1_024).opt("opened") != true)
            throw TalvivelException("Компьютер не подтвердил открытие чата.")
    }

    @Throws(TalvivelException::class)
    fun startGameStream(request: GameStreamRequest): GameStreamSession {
        // The request is refused locally when the device is not a TV, before any request is sent.
        if (deviceKind != DeviceKind.TV) {
            throw TalvivelException(
                "Игровой поток доступен только на Android TV.",
                "game_stream_unavailable",
            )
        }
        return parseGameStreamSession(
            command("/v1/game-stream/start", request.toJson(), 256 * 1_024, 30_000),
        )
    }

    @Throws(TalvivelException::class)
    fun stopGameStream(sessionId: String) {
        val cleanId = sessionId.trim()
        // A blank id is a no-op. An unreachable computer is ignored, while other errors propagate.
        if (cleanId.isEmpty()) return
        try {
            command(
                "/v1/game-stream/stop",
                JSONObject().put("sessionId", cleanId),
                1_024,
                5_000,
            )
        } catch (_: BridgeOfflineException) {
            // Ignored when the computer is unreachable.
        }
    }

    fun signageRequest(body: JSONObject): JSONObject {
        // Any other action fails with IllegalArgumentException before any request is sent.
        require(body.optString("action") in setOf("screen", "proof", "stageError"))
        return command("/v1/signage", body, 8 * 1_024 * 1_024)
    }

    // Default limits are a 1 KiB reply and a 30 s timeout, and a revocation retires the session
    // before the exception is rethrown.
    private fun command(path: String, body: JSONObject, limit: Int = 1_024, timeoutMs: Int = 30_000): JSONObject {
        ensureOpen()
        return try { transport.requestJson(path, body, timeoutMs, limit) } catch (e: PairingRevokedException) { forgetRevoked(); throw e }
    }

    internal fun renameChat(threadId: String, title: String) {
        checkTitle(title)
        val reply = command("/v1/threads/${checkedThread(threadId)}/rename", JSONObject().put("title", title))
        if (reply.opt("renamed") != true)
            throw TalvivelException("Компьютер не подтвердил переименование чата.")
    }

    internal fun archiveChat(threadId: String) {
        val reply = command("/v1/threads/${checkedThread(threadId)}/archive", JSONObject())
        if (reply.opt("archived") != true)
            throw TalvivelException("Компьютер не подтвердил архивирование чата.")
        // The selection is cleared only if it equals the raw threadId that was passed in.
        synchronized(turnLock) { if (currentThreadId == threadId) currentThreadId = null }
    }

    @Throws(TalvivelException::class)
    internal fun voiceCatalog(harnessId: String?): VoiceCatalog {
        val reply = command("/v1/voices", harnessRequest(harnessId), 1_048_576)
        return try {
            SdkOptions.voiceCatalog(reply)
        } catch (_: IllegalArgumentException) {
            throw TalvivelException("Компьютер прислал неверный каталог голосов.")
        }
    }

    internal fun selectVoice(voice: String, harnessId: String?) {
        SdkOptions.checkVoice(voice)
        val body = harnessRequest(harnessId).put("voice", voice)
        if (command("/v1/voices/select", body).opt("currentVoice") != voice)
            throw TalvivelException("Компьютер не подтвердил выбор голоса.")
    }

    internal fun appendLiveText(sessionId: String, text: String, role: String) {
        // currentThreadId is read once, so the request goes to the thread that was selected at
        // that moment.
        val thread = currentThreadId ?: throw TalvivelException("Сначала откройте чат.")
        if (command("/v1/threads/$thread/live/text",
                JSONObject().put("sessionId", sessionId).put("text", text).put("role", role)
            ).opt("appended") != true)
            throw TalvivelException("Компьютер не принял голосовую инструкцию.")
    }

    internal fun speakLive(sessionId: String, text: String) {
        val thread = currentThreadId ?: throw TalvivelException("Сначала откройте чат.")
        if (command("/v1/threads/$thread/live/speech",
                JSONObject().put("sessionId", sessionId).put("text", text)
            ).opt("requested") != true)
            throw TalvivelException("Компьютер не подтвердил запрос речи.")
    }

    internal fun liveFunctionRequest(
        thread: String,
        action: String,
        body: JSONObject,
        transportSignal: TransportCancellation,
    ): JSONObject = authenticated {
        transportSignal.check()
        // The call is abandoned with TurnCancelledException once the selection has moved away from
        // the thread.
        if (currentThreadId != thread) throw TurnCancelledException()
        transport.requestJson(
            "/v1/threads/$thread/live/$action", body, 20_000, 48 * 1_024, transportSignal,
        )
    }

    fun liveRequest(
        stop: Boolean,
        payload: JSONObject,
        signal: TransportCancellation? = null,
        functions: LiveFunctions? = null,
    ): JSONObject {
        // Starting live mode with no selection creates and selects a voice thread. Access is CHAT
        // only when live functions are given; a stop request with no selection fails instead.
        if (currentThreadId == null && !stop) {
            newThread(
                ThreadOptions(
                    mode = "voice",
                    access = functions?.let { AccessLevel.CHAT }, liveFunctions = functions,
                ),
            )
        }
        val thread = currentThreadId ?: throw TalvivelException("Сначала откройте чат.")
        val path = "/v1/threads/$thread/live${if (stop) "/stop" else ""}"
        // Stop replies may be up to 1,048,704 bytes, and start replies up to 393,344.
        return authenticated { transport.requestJson(path, payload, 30_000, if (stop) 1_048_704 else 393_344, signal) }
    }

    companion object {
        /**
         * One pool is shared by all sessions. It keeps no idle core threads, hands each task
         * straight to a thread through the SynchronousQueue, lets idle threads exit after 30 s and
         * uses daemon threads so it never keeps the JVM running.
         */
        private val textIo = ThreadPoolExecutor(
            0, 4, 30, TimeUnit.SECONDS, SynchronousQueue(),
        ) { task -> Thread(task, "Talvivel text request").apply { isDaemon = true } }
    }
}
