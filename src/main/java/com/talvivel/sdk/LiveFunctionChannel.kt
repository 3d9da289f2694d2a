/*
 * Runs remote and local application function calls for one live voice session and reports their
 * progress. After start, a worker thread long-polls the "functions" action, telling the server
 * which remote calls are still in flight. Each request it receives becomes an Operation that runs
 * on the handler pool under a deadline. Results go back through "functions/respond" on the reply
 * pool, and when speech is configured, a confirmed result may be spoken at most once per turn. One
 * lock guards the call tables and every Operation's state, status updates are published in order
 * on one notification thread, and close stops polling, withdraws all calls and shuts the pools
 * down.
 */
package com.talvivel.sdk

import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONArray
import org.json.JSONObject

/**
 * A channel cannot be restarted: stopped is only ever set, never cleared.
 */
internal class LiveFunctionChannel(
    private val catalog: LiveFunctions, private val client: TransportSessionClient,
    private val sessionId: String, private val speech: LiveFunctionSpeech?,
    private val connected: () -> Boolean,
) : AutoCloseable {
    /**
     * Passed to every transport request; close cancels it, after which active() is false and every
     * send loop ends.
     */
    private val signal = TransportCancellation()
    private val stopped = AtomicBoolean()
    /**
     * Counts handler runs only for calls that came from the remote side; diagnostics reports it
     * beside the server's counters.
     */
    val handlerRuns = AtomicInteger()
    /**
     * Guards calls, completed and invoked, plus the mutable fields of every Operation, including
     * its status.
     */
    private val lock = Any()
    /**
     * Keyed by request id in arrival order; an entry stays until retire, so a remote call is still
     * listed while its reply is being delivered.
     */
    private val calls = linkedMapOf<String, Operation>()
    /**
     * Keyed by remote callId and never pruned, so a repeated request for a finished call resends
     * the stored result; at 256 entries receive refuses new calls.
     */
    private val completed = linkedMapOf<String, Completion>()
    /**
     * (turnId, name) pairs already run for functions marked oncePerTurn.
     */
    private val invoked = mutableSetOf<Pair<String, String>>()
    /**
     * Typed as ThreadPoolExecutor so cancel can pull a queued Operation back out with remove; the
     * queue is unbounded, so excess calls wait instead of being rejected.
     */
    private val handlers = ThreadPoolExecutor(
        catalog.maxConcurrentCalls, catalog.maxConcurrentCalls, 0, TimeUnit.MILLISECONDS,
        LinkedBlockingQueue(), ThreadFactory { task ->
            Thread(task, "Talvivel Live handler").apply { isDaemon = true }
        },
    )
    private val replies = Executors.newFixedThreadPool(
        catalog.maxConcurrentCalls, ThreadFactory { task ->
            Thread(task, "Talvivel Live replies").apply { isDaemon = true }
        },
    )
    /**
     * One thread keeps status publications and local listener callbacks in queue order; it is shut
     * down only once no call remains, so late updates still run.
     */
    private val notifications = Executors.newSingleThreadExecutor(
        ThreadFactory { task ->
            Thread(task, "Talvivel Live updates").apply { isDaemon = true }
        },
    )
    /**
     * Exists only when speech is set; a single thread means speak calls never overlap.
     */
    private val voice = speech?.let {
        Executors.newSingleThreadExecutor(
            ThreadFactory { task ->
                Thread(task, "Talvivel Live speech").apply { isDaemon = true }
            },
        )
    }
    /**
     * Turn of the latest remote request, tracked only when speech is set; steer and speak act only
     * while their turn is still this one.
     */
    @Volatile private var currentTurn: SpeechTurn? = null
    /**
     * Written by send at each attempt of the "functions" poll and read by receive on the same
     * worker thread to anchor deadlines.
     */
    private var pollStarted = 0L
    @Volatile private var connection: AutoCloseable? = null
    @Volatile private var worker: Thread? = null
    private lateinit var threadId: String

    fun start(thread: String) {
        // threadId must be set before subscribing, because the callback may call close, and before
        // the worker starts, since active() reads it.
        threadId = thread
        connection = client.observeConnection { state ->
            if (state == ConnectionState.DISCONNECTED || state == ConnectionState.PAIRING_REVOKED) {
                close()
            }
        }
        // If the callback fired during subscription, close already ran while connection was still
        // null, so the subscription is closed here instead.
        if (stopped.get()) {
            connection?.close()
            throw TalvivelException("Подключение завершено.", "live_inactive")
        }
        // Assigning worker is what makes active() true, so invoke and diagnostics fail until this
        // point.
        worker = Thread(this::run, "Talvivel Live functions").apply {
            isDaemon = true
        }
        worker?.start()
    }

    /**
     * A snapshot copied under the lock, so callers can iterate it freely.
     */
    val activeCalls: List<LiveCallStatus>
        get() = synchronized(lock) { calls.values.map(Operation::status) }

    /**
     * Checked before and after remote requests: started, not stopped or cancelled, connected, and
     * the client still on the same thread.
     */
    private fun active(): Boolean = worker != null && !stopped.get() && !signal.isCancelled && connected() && client.currentThreadId == threadId &&
        client.connectionState !in setOf(ConnectionState.DISCONNECTED, ConnectionState.PAIRING_REVOKED)

    fun diagnostics(): LiveFunctionDiagnostics {
        if (!active()) throw TalvivelException("Нет активного голосового разговора.", "live_inactive")
        // No retry, so a transport interruption fails diagnostics at once; a stop while waiting
        // drops the answer.
        val data = send("functions/diagnostics", retry = false)
        if (!active()) throw TurnCancelledException()
        // The server must return exactly the eleven counters read below; another key count, or a
        // missing, non-integer or negative value, is rejected as invalid.
        if (data.length() != 11) diagnosticsInvalid()
        return LiveFunctionDiagnostics(
            data.diagnosticsCount("userFinals"), data.diagnosticsCount("handoffs"),
            data.diagnosticsCount("emptyHandoffs"), data.diagnosticsCount("delegatedTurns"),
            data.diagnosticsCount("toolRequests"), data.diagnosticsCount("rejected"),
            data.diagnosticsCount("issued"), handlerRuns.get(),
            data.diagnosticsCount("succeeded"), data.diagnosticsCount("failed"),
            data.diagnosticsCount("withdrawn"), data.diagnosticsCount("pending"),
        )
    }

    /**
     * Loops only while active, ending with TurnCancelledException otherwise; the body is mutated
     * by adding sessionId to it.
     */
    private fun send(action: String, body: JSONObject = JSONObject(), retry: Boolean = true): JSONObject {
        var attempts = 0
        while (active()) {
            try {
                if (action == "functions") {
                    // Reset on every attempt, so deadlines count from the attempt that actually
                    // delivered the request.
                    pollStarted = System.nanoTime()
                }
                return client.liveFunctionRequest(
                    threadId, action, body.put("sessionId", sessionId), signal,
                )
            } catch (caught: TalvivelException) {
                // Transport interruptions are retried with exponential backoff.
                if (retry && client.isTransportInterruption(caught) && attempts < 4) {
                    // Up to four retries sleeping 200, 400, 800 and 1600 ms (200 shifted left by
                    // the attempt count); a fifth interruption, or any other error, is rethrown.
                    Thread.sleep(200L shl attempts++)
                }
                else throw caught
            }
        }
        throw TurnCancelledException()
    }

    /**
     * Starts a local call, which has no callId and no deadline; the id is returned at once and the
     * outcome reaches listener later on the notification thread.
     */
    fun invoke(name: String, arguments: Map<String, String>, listener: LiveResultListener?): String {
        val request = Request(UUID.randomUUID().toString(), name, arguments)
        synchronized(lock) {
            if (!active()) {
                throw TalvivelException("Нет активного голосового разговора.", "live_inactive")
            }
            // At most eight local calls may be tracked, including ones awaiting removal; remote
            // calls do not count.
            if (calls.values.count { it.request.callId == null } >= 8) {
                throw TalvivelException("Слишком много вызовов приложения.", "live_busy")
            }
            submit(Operation(request, null, listener))
        }
        return request.id
    }

    /**
     * False when the id is unknown or the call is already cancelled or finished.
     */
    fun cancel(id: String): Boolean = synchronized(lock) { calls[id]?.cancel() ?: false }

    /**
     * Only a RUNNING call can be steered; the call object routes the text to the private steer
     * with its own open check.
     */
    fun steer(id: String, text: String) {
        val operation = synchronized(lock) {
            calls[id]?.takeIf { it.status.state == LiveCallState.RUNNING }
        } ?: throw TalvivelException("Нет активного вызова.", "no_active_turn")
        // Called outside the lock because steering makes a remote request.
        operation.call.steer(text)
    }

    /**
     * Any failure while still active is reported to catalog, and the finally always closes the
     * channel, so the loop ending for any reason ends the channel.
     */
    private fun run() {
        try {
            while (active()) {
                // Only remote calls not yet withdrawn are reported, so the server can say which of
                // them it has dropped.
                val inFlight = synchronized(lock) {
                    calls.values.filter { !it.closed && it.request.callId != null }.map { it.request.id }
                }
                val response = send("functions", JSONObject()
                    .put("inFlight", JSONArray(inFlight))
                    .put("maxConcurrentCalls", catalog.maxConcurrentCalls))
                if (!active()) return
                // The reply must hold "request", possibly null, plus at most "closed"; any other
                // shape throws, and run's catch then ends the channel.
                require(response.has("request") && response.length() == (if (response.has("closed")) 2 else 1))
                if (response.has("closed")) {
                    val closed = response.getJSONArray("closed")
                    // Each closed id must be one reported in flight by this poll.
                    require(closed.length() <= inFlight.size)
                    repeat(closed.length()) { index ->
                        val id = closed.getString(index)
                        require(id in inFlight)
                        // The id may already be gone if it finished meanwhile; withdraw marks it
                        // closed so its result is not delivered.
                        synchronized(lock) { calls[id]?.withdraw() }
                    }
                }
                if (!response.isNull("request")) {
                    receive(response.getJSONObject("request"))
                }
            }
        } catch (caught: Exception) {
            if (active()) {
                catalog.fail(caught)
            }
        } finally {
            close()
        }
    }

    /**
     * Validates one remote request, then starts it, ignores it as a repeat of a running call, or
     * resends the stored result of a finished one.
     */
    private fun receive(data: JSONObject) {
        // Exactly six keys: id, name, arguments, turnId, callId and remainingMs; every argument
        // value must be a string.
        require(data.length() == 6)
        val arguments = data.getJSONObject("arguments")
        val request = Request(
            checkedLiveText(data.getString("id"), 64),
            data.getString("name").also { value -> require(validLiveField(value)) },
            immutableArguments(arguments.keys().asSequence().associateWith { key ->
                requireNotNull(arguments.opt(key) as? String)
            }),
            checkedLiveText(data.getString("turnId"), 256),
            checkedLiveText(data.getString("callId"), 256),
        )
        val remaining = requireNotNull(data.opt("remainingMs") as? Int)
        // Negative values and values above 45 s are rejected; e.g. remainingMs 30000 on a poll
        // begun at nanoTime T gives a deadline of T + 30,000,000,000 ns, so time spent in the poll
        // already counts.
        require(remaining in 0..45_000)
        // The remaining time is counted from the start of the poll that delivered the request.
        val deadline = pollStarted + TimeUnit.MILLISECONDS.toNanos(remaining.toLong())
        val prior = synchronized(lock) {
            // Once the channel has stopped, the request is dropped.
            if (!active()) return
            val existing = completed[request.callId]
            if (existing != null) {
                // The same callId with different content is a conflict and ends the channel
                // through run's catch.
                if (existing.request != request) throw IllegalStateException("Conflicting function request")
                existing
            }
            else {
                val running = calls.values.firstOrNull { it.request.callId == request.callId }
                if (running != null) {
                    // An identical repeat of a running call is ignored; its result is sent when it
                    // finishes.
                    if (running.request != request) throw IllegalStateException("Conflicting function request")
                    else return
                }
                // Besides the 256-entry cap, a new request may not reuse the id of any finished
                // call.
                check(completed.size < 256 &&
                    completed.values.none { it.request.id == request.id })
                // A new turnId starts a fresh SpeechTurn, dropping the previous turn's correction
                // and claim.
                if (speech != null && currentTurn?.id != request.turnId) {
                    currentTurn = SpeechTurn(checkNotNull(request.turnId))
                }
                submit(Operation(request, deadline, null))
                return
            }
        }
        // The resend runs on the worker thread outside the lock, so polling pauses until it
        // completes.
        deliver(prior)
    }

    /**
     * Reports one finished remote call and records whether the server accepted it; it always ends
     * by retiring the call.
     */
    private fun deliver(entry: Completion) {
        val resolved = try {
            val response = send("functions/respond", JSONObject()
                .put("id", entry.request.id).put("result", entry.result.json()))
            // The reply must be exactly {"resolved": boolean}.
            require(response.length() == 1 && response.opt("resolved") is Boolean)
            val accepted = response.getBoolean("resolved")
            // A refusal while still active is reported as an expired interaction; any exception
            // counts as unconfirmed.
            if (!accepted && active()) catalog.fail(InteractionExpiredException())
            accepted
        } catch (caught: Exception) {
            if (active()) {
                catalog.fail(caught)
            }
            false
        }
        synchronized(lock) {
            val delivery = if (resolved) {
                LiveCallDelivery.CONFIRMED
            } else {
                LiveCallDelivery.UNCONFIRMED
            }
            // CONFIRMED is final, so a failing resend cannot downgrade it, an unchanged delivery
            // is not republished, and speech is queued only on the first confirmation.
            if (entry.status.delivery != LiveCallDelivery.CONFIRMED &&
                entry.status.delivery != delivery && !notifications.isShutdown
            ) {
                entry.status = entry.status.copy(delivery = delivery)
                catalog.publish(notifications, entry.status)
                if (resolved && entry.canSpeak && active()) {
                    voice?.execute { speak(entry) }
                }
            }
            // For a resend the call is usually already gone, so this does nothing.
            calls[entry.request.id]?.retire()
        }
    }

    /**
     * With speech, the turn is marked unsynced while the steer request is out, and correction is
     * stored only after the server accepts it, so speak never uses a correction the server has not
     * taken.
     */
    private fun steer(request: Request, text: String, allowed: () -> Boolean) {
        val turn = request.turnId ?: throw TalvivelException("У действия приложения нет хода Codex.", "no_active_turn")
        if (speech == null) return steerSubmit(allowed, request, turn, text)
        val current = currentTurn?.takeIf { it.id == turn }
            ?: throw TurnCancelledException()
        // Holding the turn's monitor across the request serializes steers of one turn with speak's
        // checks.
        synchronized(current) {
            if (current != currentTurn) {
                throw TurnCancelledException()
            }
            current.synced = false
            try {
                steerSubmit(allowed, request, turn, text)
                current.correction = text
            } finally {
                current.synced = true
            }
        }
    }

    private fun steerSubmit(allowed: () -> Boolean, request: Request, turn: String, text: String) {
        // allowed is the operation's open() check, so a finished, cancelled or expired call cannot
        // steer.
        if (!allowed()) throw TurnCancelledException()
        val response = send("steer", JSONObject().put("id", request.id)
            .put("expectedTurnId", turn).put("text", text), retry = false)
        if (response.opt("steered") != true) throw TalvivelException("Уточнение не принято.", "no_active_turn")
    }

    /**
     * claimed limits each turn to one spoken completion.
     */
    private fun speakEligible(turn: SpeechTurn): Boolean {
        return active() && currentTurn == turn && turn.synced && !turn.claimed
    }

    /**
     * Renders outside the turn lock, claims the turn only if nothing changed meanwhile, sends any
     * pending correction as a developer message, then asks for speech; failures while active go to
     * catalog.
     */
    private fun speak(entry: Completion) {
        val turn = currentTurn?.takeIf { it.id == entry.request.turnId } ?: return
        try {
            val correction = synchronized(turn) {
                if (!speakEligible(turn)) return
                turn.correction
            }
            val text = speech?.render(entry.status, entry.result, correction) ?: return
            checkedLiveText(text, 4000)
            synchronized(turn) {
                // A steer that landed during rendering changes correction, so the stale text is
                // dropped instead of spoken.
                if (!speakEligible(turn) || turn.correction != correction) return
                turn.claimed = true
            }
            if (correction != null) {
                val appended = send("text", JSONObject()
                    .put("role", "developer").put("text", correction), retry = false)
                if (appended.opt("appended") != true)
                    throw TalvivelException("Уточнение Live не подтверждено.", "invalid_response")
                // If another steer started while the correction was being sent, speech is
                // abandoned and the turn stays claimed.
                if (!synchronized(turn) { turn.synced && turn.correction == correction }) return
            }
            if (turn != currentTurn || !active()) return
            val requested = send("speech", JSONObject().put("text", text), retry = false)
            if (requested.opt("requested") != true) throw TalvivelException("Запрос речи не подтверждён.", "invalid_response")
        } catch (caught: Exception) {
            if (active()) catalog.fail(caught)
        }
    }

    /**
     * Caller holds lock; ids must be unique among tracked calls.
     */
    private fun submit(operation: Operation) {
        check(operation.request.id !in calls) { "Conflicting Live request ID" }
        calls[operation.request.id] = operation
        // RECEIVED is published before queuing, so it precedes any RUNNING update.
        catalog.publish(notifications, operation.status)
        operation.enqueue()
    }

    /**
     * Only the first call does the work.
     */
    override fun close() {
        if (!stopped.compareAndSet(false, true)) return
        connection?.close()
        signal.cancel()
        // Interrupting wakes the worker from a poll or backoff sleep; skipped when close runs on
        // the worker itself, from run's finally.
        worker?.let { if (Thread.currentThread() !== it) it.interrupt() }
        synchronized(lock) {
            // Copied first because withdrawing a queued call finishes it and removes it from
            // calls.
            calls.values.toList().forEach(Operation::withdraw)
            handlers.shutdown()
            replies.shutdown()
            voice?.shutdown()
            // Calls still running finish later, and the last retire shuts notifications down
            // instead.
            if (calls.isEmpty()) notifications.shutdown()
        }
        catalog.release(this)
    }

    private fun diagnosticsInvalid(): Nothing =
        throw TalvivelException("Неверные счётчики голосового разговора.", "invalid_response")

    private fun JSONObject.diagnosticsCount(key: String): Int =
        (opt(key) as? Int)?.takeIf { it >= 0 } ?: diagnosticsInvalid()

    /**
     * A finished remote call's result, kept so it can be resent; canSpeak says whether speech may
     * follow confirmation.
     */
    private class Completion(
        val request: Request, val result: LiveFunctionResult,
        var status: LiveCallStatus, val canSpeak: Boolean,
    )

    /**
     * One call's lifecycle: queued on handlers, run once, finished exactly once by finish and
     * removed by retire; its mutable fields are touched only under lock.
     */
    private inner class Operation(
        val request: Request, val deadline: Long?,
        val listener: LiveResultListener?,
    ) : Runnable {
        // Both callbacks take the lock, so the handler sees the same open state the channel uses.
        val call = LiveFunctionCall(
            request.id, sessionId, threadId, request.turnId, request.callId, request.name, request.arguments, {
                synchronized(lock) { open() }
            }, { text -> steer(request, text) { synchronized(lock) { open() } } },
        )
        var status = LiveCallStatus(
            request.id, sessionId, request.name, call.origin, request.turnId,
            request.callId,
            LiveCallState.RECEIVED,
            if (request.callId == null) LiveCallDelivery.NOT_APPLICABLE else LiveCallDelivery.PENDING,
        )
            private set
        private var runner: Thread? = null
        private var timer: ScheduledFuture<*>? = null
        private var cancelled = false
        private var finished = false
        var closed = false
            private set
        // Compares by subtraction, so it stays correct if nanoTime wraps.
        private val expired get() = deadline != null && System.nanoTime() - deadline >= 0
        private fun open() = !finished && !cancelled && !expired && active()
        private fun update(state: LiveCallState, delivery: LiveCallDelivery = status.delivery) {
            status = status.copy(state = state, delivery = delivery).also { catalog.publish(notifications, it) }
        }
        fun enqueue() {
            deadline?.let {
                timer = RelayIo.timer.schedule(
                    Runnable { synchronized(lock) { cancel() } },
                    it - System.nanoTime(),
                    TimeUnit.NANOSECONDS,
                )
            }
            // The timer is armed before queuing, so a call still waiting in the queue can expire.
            handlers.execute(this)
        }
        fun withdraw() {
            closed = true
            cancel()
        }
        // A queued call is pulled out and finished now; a running one is only marked CANCELLING
        // and interrupted, and finishes when its handler returns.
        fun cancel(): Boolean {
            if (cancelled || finished) return false
            cancelled = true
            val thread = runner
            if (thread == null) {
                handlers.remove(this)
                finish(null)
            }
            else {
                update(LiveCallState.CANCELLING)
                thread.interrupt()
            }
            return true
        }

        override fun run() {
            val handler: LiveFunctionHandler
            synchronized(lock) {
                // Already finished if cancel ran after this task left the queue.
                if (finished) return
                if (!open()) {
                    finish(null)
                    return
                }
                val definition = catalog.resolve(this@LiveFunctionChannel, call)
                if (definition == null) {
                    finish(LiveFunctionResult.failure("Function disabled or arguments invalid"))
                    return
                }
                // add returns false for a pair already present, so a second call of a
                // once-per-turn function in one turn fails without running.
                if (request.turnId != null && definition.oncePerTurn &&
                    !invoked.add(request.turnId to request.name)
                ) {
                    finish(LiveFunctionResult.failure("Already invoked in this turn. Do not retry."))
                    return
                }
                // Setting runner switches cancel from removing the task to interrupting this
                // thread.
                runner = Thread.currentThread()
                if (request.callId != null) {
                    handlerRuns.incrementAndGet()
                }
                update(LiveCallState.RUNNING)
                handler = definition.handler
            }
            // The handler runs outside the lock so steer, cancel and other calls can proceed.
            val result = try {
                handler.invoke(call)
            }
            catch (caught: Exception) {
                // Exceptions thrown after cancellation are not reported.
                if (!call.isCancelled) {
                    catalog.fail(caught)
                }
                null
            }
            synchronized(lock) {
                finish(result)
            }
        }

        // Caller holds lock; picks the final state, reports it, and either hands a remote result
        // to delivery or retires the call.
        private fun finish(result: LiveFunctionResult?) {
            timer?.cancel(false)
            val handlerReturned = runner != null && result != null
            runner = null
            finished = true
            // Success wins even over a racing cancel; otherwise expiry beats cancellation, so a
            // call cancelled by its deadline timer is EXPIRED. A returned failure or a thrown
            // handler gives FAILED.
            val state = when {
                result?.success == true -> LiveCallState.SUCCEEDED
                expired -> LiveCallState.EXPIRED
                cancelled || !active() -> LiveCallState.CANCELLED
                else -> LiveCallState.FAILED
            }
            // Cancelled and expired calls report a fixed failure in place of whatever the handler
            // returned.
            val outcome = when (state) {
                LiveCallState.CANCELLED -> LiveFunctionResult.failure("Application call cancelled. Do not retry automatically.")
                LiveCallState.EXPIRED -> LiveFunctionResult.failure("Application request expired. Do not retry automatically.")
                else -> result ?: LiveFunctionResult.failure("The application could not confirm the result. Do not retry automatically.")
            }
            if (request.callId == null) {
                update(state)
                listener?.let {
                    // Runs after the status update queued just before it; listener exceptions are
                    // reported, not thrown.
                    notifications.execute {
                        try {
                            it.onResult(outcome)
                        } catch (caught: Exception) {
                            catalog.fail(caught)
                        }
                    }
                }
                retire()
                return
            }
            // Withdrawn calls and calls finishing after a stop are not sent; their delivery is
            // marked UNCONFIRMED at once.
            val deliverable = !closed && active()
            update(
                state,
                if (deliverable) {
                    LiveCallDelivery.PENDING
                } else {
                    LiveCallDelivery.UNCONFIRMED
                },
            )
            // Speech needs a handler result produced in time and a reply that will actually be
            // sent.
            val entry = Completion(request, outcome, status, handlerReturned && !cancelled && !expired && deliverable)
            // Stored before delivery, so a repeated request, even during this delivery, resends
            // this entry.
            completed[request.callId] = entry
            if (deliverable) {
                replies.execute { deliver(entry) }
            }
            else retire()
        }

        fun retire() {
            calls.remove(request.id)
            // After close, the last call to leave shuts the notification thread down.
            if (stopped.get() && calls.isEmpty()) notifications.shutdown()
        }
    }

    /**
     * Value equality is how receive tells a true repeat from a conflicting request.
     */
    private data class Request(
        val id: String, val name: String, val arguments: Map<String, String>,
        val turnId: String? = null, val callId: String? = null,
    )

    private class SpeechTurn(val id: String) {
        /**
         * Last steer text the server accepted for this turn.
         */
        var correction: String? = null
        /**
         * False while a steer request is out.
         */
        var synced = true
        /**
         * Set once speech has begun for this turn.
         */
        var claimed = false
    }
}
