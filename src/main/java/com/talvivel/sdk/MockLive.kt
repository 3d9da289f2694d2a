/*
 * Keeps a live session in memory that queues function calls, hands them out by long polling, takes
 * their results and records transcript lines. enqueue checks each call against a catalog of
 * function names and parameter sets, and handle dispatches the session actions. All state is
 * guarded by one lock: poll waits on it, and enqueue, respond and end wake it. After end, every
 * enqueue or handle fails with 409.
 */
package com.talvivel.sdk

import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

internal class MockLive(val id: String, catalog: JSONArray?) {
    /**
     * Maps each function name to its exact parameter key set; with a null catalog the map is
     * empty, so every enqueue is rejected.
     */
    private val fields: Map<String, Set<String>> = catalog?.elements()?.map { it as JSONObject }
        ?.associate { it.getString("name") to it.getJSONObject("parameters").keys().asSequence().toSet() }
        ?: emptyMap()
    private val lock = Object()
    private var ended = false
    /**
     * Keyed by the caller's callId in insertion order, so poll offers the oldest pending call
     * first.
     */
    private val calls = linkedMapOf<String, Call>()
    private val lines = mutableListOf<LiveTranscriptLine>()
    private val steered = mutableListOf<String>()
    /**
     * attempts counts every enqueue made while active, rejected ones included; both counters feed
     * diagnostics.
     */
    private var attempts = 0
    private var rejected = 0

    /**
     * deadline is an absolute System.nanoTime value; issued means poll has handed the call out.
     */
    private class Call(val request: JSONObject, val deadline: Long) {
        val id = request.getString("id")
        val turn = request.getString("turnId")
        var issued = false
        var result: JSONObject? = null
        var withdrawn = false
        val pending get() = result == null && !withdrawn
    }

    fun spoken(): List<String> = synchronized(lock) {
        lines.filter { it.role == "assistant" }.map { it.text }
    }

    fun corrections(): List<String> = synchronized(lock) { steered.toList() }

    /**
     * Returns a copy, so callers cannot change the stored result.
     */
    fun result(requestId: String): JSONObject? = synchronized(lock) {
        calls.values.firstOrNull { it.id == requestId }?.result?.let { JSONObject(it.toString()) }
    }

    fun enqueue(name: String, args: Map<String, String>, turnId: String, callId: String, remainingMs: Int): String =
        synchronized(lock) {
            if (ended) throw httpFailure(409, "live_inactive", true)
            // Argument keys must equal the catalog's parameter set exactly, and remainingMs must
            // lie in 0..45000.
            attempts++
            if (fields[name] != args.keys || remainingMs !in 0..45_000) reject()
            // Over-long turnId or callId throws IllegalArgumentException, which becomes the same
            // 400 rejection.
            val arguments = try {
                checkedLiveText(turnId, 256)
                checkedLiveText(callId, 256)
                JSONObject(immutableArguments(args))
            } catch (_: IllegalArgumentException) {
                reject()
            }
            // A repeated callId with the same turn, name and arguments returns the original id;
            // any difference is rejected.
            calls[callId]?.let {
                if (it.turn != turnId || it.request.opt("name") != name ||
                    !mockEqual(it.request.opt("arguments"), arguments)
                ) reject()
                return@synchronized it.id
            }
            expire()
            // Expired calls no longer count toward the 8 pending, but answered or withdrawn ones
            // still count toward 256.
            if (calls.size >= 256 || calls.values.count { it.pending } >= 8) reject()
            val id = UUID.randomUUID().toString()
            // For example, remainingMs 1500 puts the deadline 1.5e9 ns after now.
            calls[callId] = Call(
                JSONObject().put("id", id).put("name", name).put("arguments", arguments)
                    .put("turnId", turnId).put("callId", callId),
                System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(remainingMs.toLong()),
            )
            lock.notifyAll()
            id
        }

    private fun expire() {
        val now = System.nanoTime()
        calls.values.forEach { if (it.pending && now >= it.deadline) it.withdrawn = true }
    }

    /**
     * Counts the rejection before throwing, so diagnostics see it.
     */
    private fun reject(): Nothing {
        rejected++
        throw httpFailure(400, "invalid_live_function", true)
    }

    // Waits up to 10 seconds for a call to issue or for in-flight calls to close.
    private fun poll(body: JSONObject, signal: TransportCancellation?): JSONObject {
        val running = body.getJSONArray("inFlight").elements()
        val limit = body.getInt("maxConcurrentCalls")
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        // Cancelling wakes the wait, so the loop reaches signal.check and throws.
        val registration = signal?.onCancel { synchronized(lock) { lock.notifyAll() } }
        try {
            while (true) {
                signal?.check()
                if (ended) throw httpFailure(409, "live_inactive", true)
                expire()
                val pending = calls.values.filter { it.pending }
                // An in-flight id counts as closed once it is no longer pending: answered,
                // withdrawn or unknown.
                val closed = running.filter { key -> pending.none { it.id == key } }
                // With running at the limit, say 2 of 2, nothing is issued, though closed ids are
                // still reported.
                val request = if (running.size >= limit) {
                    null
                } else {
                    pending.firstOrNull { !running.contains(it.id) }
                }
                val now = System.nanoTime()
                // When the 10 seconds run out with nothing to report, request is null and closed
                // is empty.
                if (request != null || closed.isNotEmpty() || now >= deadline) {
                    request?.issued = true
                    // remainingMs is recomputed from the deadline, e.g. 3,000,000,000 ns left
                    // gives 3000, floored at zero.
                    val payload = request?.let {
                        JSONObject(it.request.toString()).put(
                            "remainingMs",
                            TimeUnit.NANOSECONDS.toMillis(it.deadline - now).toInt().coerceAtLeast(0),
                        )
                    }
                    return JSONObject().put("request", payload ?: JSONObject.NULL)
                        .put("closed", JSONArray(closed))
                }
                // Wakes at the earliest pending deadline so expire can withdraw that call on the
                // next pass.
                val earliest = pending.minOfOrNull { it.deadline } ?: deadline
                val wake = minOf(deadline, earliest)
                // wait releases the lock, so poll must run inside handle's synchronized block; the
                // 1 ms floor avoids wait(0), which has no timeout.
                lock.wait(TimeUnit.NANOSECONDS.toMillis(wake - now).coerceAtLeast(1L))
            }
        } finally {
            registration?.close()
        }
    }

    fun end() {
        synchronized(lock) {
            ended = true
            // Answered calls keep their results, still readable through result.
            calls.values.forEach { if (it.pending) it.withdrawn = true }
            lock.notifyAll()
        }
    }

    fun handle(action: String, body: JSONObject, signal: TransportCancellation?): JSONObject = synchronized(lock) {
        if (ended || id != body.opt("sessionId")) throw httpFailure(409, "live_inactive", true)
        signal?.check()
        expire()
        when (action) {
            "live/functions/diagnostics" -> {
            val values = calls.values
            // handoffs and delegatedTurns both count distinct turnIds.
            val turns = values.map { it.turn }.distinct().size
            return@synchronized JSONObject().put("userFinals", lines.count { it.role == "user" })
                .put("handoffs", turns).put("emptyHandoffs", 0)
                .put("delegatedTurns", turns).put("toolRequests", attempts).put("rejected", rejected)
                .put("issued", values.count { it.issued })
                .put("succeeded", values.count { it.result?.opt("success") == true })
                .put("failed", values.count { it.result?.opt("success") == false })
                .put("withdrawn", values.count { it.withdrawn }).put("pending", values.count { it.pending })
            }
            "live/steer" -> {
                // Steering needs an issued, still pending call whose id and turn match the body.
                if (calls.values.none { it.id == body.opt("id") && it.pending && it.issued &&
                        it.turn == body.opt("expectedTurnId") }
                ) throw httpFailure(409, "no_active_turn", true)
                steered += body.getString("text")
                return@synchronized JSONObject().put("steered", true)
            }
            "live/functions" -> return@synchronized poll(body, signal)
            "live/functions/respond" -> {
                val call = calls.values.firstOrNull {
                    it.id == body.opt("id") && it.issued && !it.withdrawn
                }
                val result = body.getJSONObject("result")
                // Repeating the same result resolves again; a different result, or an unknown,
                // unissued or withdrawn id, gives false.
                val resolved = call != null && (call.result == null || mockEqual(call.result, result))
                if (resolved && call != null) {
                    call.result = JSONObject(result.toString())
                    lock.notifyAll()
                }
                return@synchronized JSONObject().put("resolved", resolved)
            }
            "live/stop" -> {
                // end takes the same lock again, which monitors allow.
                end()
                return@synchronized JSONObject().put("stopped", true)
                    .put("transcriptsComplete", true)
                    .put("transcripts", JSONArray(lines.map {
                        JSONObject().put("role", it.role).put("text", it.text).put("id", it.id)
                    }))
            }
            "live/speech", "live/text" -> Unit
            else -> throw httpFailure(404, "not_found", true)
        }
        // live/speech always records as assistant; developer lines are acknowledged but not
        // stored.
        val role = if (action == "live/speech") "assistant" else body.getString("role")
        if (role != "developer") {
            lines += LiveTranscriptLine(UUID.randomUUID().toString(), role, body.getString("text"))
        }
        JSONObject().put(if (action == "live/speech") "requested" else "appended", true)
    }
}
