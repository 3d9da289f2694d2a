/*
 * Routes every request over a LAN channel when one answers and falls back to a relay channel
 * otherwise, publishing a combined connection state to subscribers. Each request goes through
 * select, which prefers the current local route, then rediscovered local routes, then the relay,
 * and counts the channel as in use until the request ends. A channel that is replaced while in use
 * is closed only when its last request finishes. After a network change, or on a doubling backoff
 * while the bridge is offline, probe sends a session request to check the pairing. Close or revoke
 * stops the background worker and closes all channels.
 */
package com.talvivel.sdk

import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * An initial channel counts as the LAN channel when initialNetwork is given and as the relay
 * channel otherwise; clock returns milliseconds.
 */
internal class AdaptiveRelayTransport @JvmOverloads constructor(
    private val local: () -> LocalPqRoute?,
    private val remote: () -> RemotePqRoute?,
    initial: PqChannel? = null,
    initialNetwork: Long? = null,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val onSession: (JSONObject) -> Unit = {},
    observeNetwork: ((() -> Unit) -> AutoCloseable?)? = null,
    initialRelayUrl: String? = null,
    private val deviceKind: DeviceKind? = null,
    private val rediscover: (() -> List<LocalPqRoute>?)? = null
) : TalvivelTransport {
    // Starts from the initial channel's state, or RECONNECTING when there is none.
    private val changes = ConnectionEvents(initial?.connectionState ?: ConnectionState.RECONNECTING)
    private var lan = if (initial != null && initialNetwork != null) initial else null
    private var wan = if (initial != null && initialNetwork == null) initial else null
    private var wanUrl = initialRelayUrl
    // Counts the requests running on each channel; retiring holds replaced channels that still
    // have requests running.
    private val users = LinkedHashMap<PqChannel, Int>()
    private val retiring = linkedSetOf<PqChannel>()
    @Volatile private var selected: PqChannel? = initial
    private var subscription: AutoCloseable? = null
    private var lanNetwork = initialNetwork
    // Clock time before which local routes are not tried again; zero means try on the next select.
    private var retryAt = 0L
    @Volatile private var closed = false
    @Volatile private var revoked = false
    private val networkWork: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "Talvivel route change").apply { isDaemon = true }
    }
    private var recovery: ScheduledFuture<*>? = null
    // Delay before the next offline retry, reset to 2000 after a probe succeeds.
    private var backoffMs = 2_000L
    @Volatile var prepareSessionCheck: (() -> ((JSONObject) -> Unit)?)? = null
    @Volatile private var recoveryRoute: PqChannel? = null
    // Merges bursts of network callbacks into one pending probe, cleared just before that probe
    // runs.
    private val queued = AtomicBoolean()
    private val networkSubscription = observeNetwork?.invoke {
        if (!closed && queued.compareAndSet(false, true)) {
            try { networkWork.execute { queued.set(false); probe(true) } }
            catch (_: RejectedExecutionException) {}
        }
    }

    init {
        if (initial != null) listen(initial)
    }

    // Keeps at most one retry scheduled; when it fires, it probes only if the state is still
    // BRIDGE_OFFLINE.
    @Synchronized private fun retryOffline() {
        if (closed || revoked || recovery != null) return
        recovery = networkWork.schedule({
            val offline = synchronized(this) {
                recovery = null
                changes.state == ConnectionState.BRIDGE_OFFLINE
            }
            if (offline) probe(false)
        }, backoffMs, TimeUnit.MILLISECONDS)
        // The delays run 2000, 4000, 8000, 16000, 32000, then stay at the 60000 cap.
        backoffMs = minOf(backoffMs * 2, 60_000)
    }

    // Checks the session on whichever channel select picks, publishing that channel's state only
    // after the bridge reports paired.
    private fun probe(networkChanged: Boolean) {
        if (closed || revoked) return
        // Only a relay route that was idle before the network change is reconnected.
        val previousWan = synchronized(this) { retryAt = 0; wan?.takeIf { it !in users } }
        try {
            withChannel(recovering = true) {
                // A relay channel that was running requests when the network changed is not
                // reconnected here.
                if (networkChanged && it === previousWan) (it as? RelayV2Transport)?.reconnect()
                // The check callback is fetched before the request so the response is applied to
                // the one that was current when it was sent.
                val apply = prepareSessionCheck?.invoke()
                val response = it.requestJson("/v1/session", sessionBody(), 5_000, 4_096)
                synchronized(this) {
                    // A response from a channel that is no longer selected is dropped.
                    if (selected !== it || closed) return@withChannel
                    if (response.opt("paired") != true) throw BridgeOfflineException()
                    apply?.invoke(response)
                    recovery?.cancel(false)
                    recovery = null
                    recoveryRoute = null
                    backoffMs = 2_000
                    changes.publish(it.connectionState, 0L)
                    acceptSession(response)
                }
            }
        } catch (_: PairingRevokedException) {
            revoke()
        } catch (_: IOException) {
            synchronized(this) {
                // Reports offline only when no channel is selected or the selected one is still
                // the route that was being recovered.
                if (!closed && (selected == null || selected === recoveryRoute)) {
                    changes.publish(ConnectionState.BRIDGE_OFFLINE, 0L)
                    retryOffline()
                }
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } finally { recoveryRoute = null }
    }

    override val connectionState: ConnectionState get() = changes.state
    override fun observeConnection(listener: ConnectionStateListener): AutoCloseable =
        changes.subscribe(listener)

    // Only the selected channel's events are forwarded. DISCONNECTED is never forwarded. While a
    // channel is being recovered, its connected states are held back so that probe publishes them
    // after the session is confirmed.
    private fun listen(channel: PqChannel, recovering: Boolean = false) {
        if (recovering) recoveryRoute = channel
        subscription?.close(); selected = channel
        subscription = channel.observeConnection { state ->
            if (selected !== channel) return@observeConnection
            if (state == ConnectionState.PAIRING_REVOKED) revoke()
            else if (state != ConnectionState.DISCONNECTED) {
                if (recoveryRoute === channel &&
                    (state == ConnectionState.CONNECTED_LAN || state == ConnectionState.CONNECTED_RELAY)
                ) return@observeConnection
                changes.publish(state, 0L)
                if (state == ConnectionState.BRIDGE_OFFLINE) retryOffline()
            }
        }
    }

    // Closes an unused channel at once; a busy one is closed by withChannel when its last request
    // ends.
    private fun retire(old: PqChannel) {
        if (selected === old) selected = null
        if (old in users) retiring += old else old.close()
    }

    // Reuses the existing LAN channel if there is one. A rediscovered route must also answer a
    // paired session within 1500 ms, with a 900 ms connect timeout instead of 500.
    private fun tryLocal(route: LocalPqRoute, requireIdentity: Boolean, recovering: Boolean): PqChannel? {
        val channel = lan ?: route.create()
        return try {
            channel.connect(if (requireIdentity) 900 else 500)
            if (requireIdentity) {
                val response = channel.requestJson("/v1/session", sessionBody(), 1_500, 4_096)
                if (response.opt("paired") != true) throw BridgeOfflineException()
                acceptSession(response)
            }
            lan = channel; lanNetwork = route.networkHandle
            if (selected !== channel) listen(channel, recovering)
            channel
        } catch (error: IOException) {
            retire(channel); lan = null
            // Revocation and cancellation propagate; any other failure returns null so the next
            // route is tried.
            if (error is PairingRevokedException || error is TurnCancelledException) throw error
            null
        }
    }

    // Runs under the object lock, so selection and channel bookkeeping do not interleave.
    @Synchronized private fun select(recovering: Boolean): PqChannel {
        // Capture the failed route before a long connect can reassign it.
        if (recovering) recoveryRoute = selected
        if (revoked) throw PairingRevokedException()
        if (closed) throw TalvivelException("Подключение завершено.")
        val currentLocal = local()
        // Drop the LAN channel when the local network has changed; no local route is no change, so
        // a rediscovered LAN channel is kept.
        if (currentLocal != null && lanNetwork != currentLocal.networkHandle) {
            lan?.let(::retire); lan = null
            lanNetwork = currentLocal.networkHandle
            retryAt = 0
        }
        // If every local route fails at time 100000, local routes are skipped until 130000 and the
        // relay is used meanwhile.
        if (clock() >= retryAt) {
            currentLocal?.let { route -> tryLocal(route, false, recovering)?.let { return it } }
            rediscover?.invoke().orEmpty().forEach { route ->
                tryLocal(route, true, recovering)?.let { return it }
            }
            retryAt = clock() + 30_000
        }
        val currentRemote = remote()
        // A changed or missing relay URL retires the old relay channel.
        if (wanUrl != currentRemote?.url) {
            wan?.let(::retire); wan = null; wanUrl = currentRemote?.url
        }
        // With no relay route, the state becomes BRIDGE_OFFLINE, a retry is scheduled, and the
        // caller gets the exception.
        val channel = wan ?: currentRemote?.create()?.also { wan = it } ?: run {
            changes.publish(ConnectionState.BRIDGE_OFFLINE, 0L); retryOffline()
            throw BridgeOfflineException()
        }
        if (selected !== channel) listen(channel, recovering)
        return channel
    }

    // The channel is chosen and its use count raised under the lock; the action runs outside the
    // lock, and the count is lowered in finally even when the action throws.
    private fun <T> withChannel(recovering: Boolean = false, action: (PqChannel) -> T): T {
        val channel: PqChannel
        synchronized(this) { channel = select(recovering); users[channel] = (users[channel] ?: 0) + 1 }
        try { return action(channel) } finally {
            synchronized(this) {
                val remaining = users.getValue(channel) - 1
                if (remaining > 0) users[channel] = remaining
                else { users.remove(channel); if (retiring.remove(channel)) channel.close() }
            }
        }
    }

    // Checks for cancellation before and after waiting for a channel; requestQueued is false while
    // waiting and null once a channel is held.
    private fun <T> exchange(cancel: TransportCancellation?, action: (PqChannel) -> T): T {
        cancel?.requestQueued = false
        cancel?.check()
        return withChannel { channel ->
            cancel?.check()
            cancel?.requestQueued = null
            try {
                action(channel)
            } catch (error: BridgeOfflineException) {
                synchronized(this) {
                    // A failed LAN channel keeps local routes from being tried for 30000 ms; the
                    // relay is used in that time.
                    if (lan === channel) retryAt = clock() + 30_000
                    if (selected === channel) { changes.publish(ConnectionState.BRIDGE_OFFLINE, 0L); retryOffline() }
                }
                throw error
            }
        }
    }

    override fun requestJson(
        path: String,
        body: JSONObject,
        timeoutMs: Int,
        limitBytes: Int,
        cancelSignal: TransportCancellation?
    ): JSONObject {
        val response = exchange(cancelSignal) {
            // Only session requests get the device kind added, and only their responses reach
            // onSession.
            it.requestJson(path, if (path == "/v1/session") sessionBody(body) else body, timeoutMs, limitBytes, cancelSignal)
        }
        if (path == "/v1/session") acceptSession(response)
        return response
    }

    // Adds deviceKind to a copy made through toString, leaving the caller's body unchanged;
    // without a deviceKind the same object is returned.
    private fun sessionBody(body: JSONObject = JSONObject()): JSONObject =
        deviceKind?.let { JSONObject(body.toString()).put("deviceKind", it.wireName) } ?: body

    override fun requestAccess(access: AccessLevel, timeoutMs: Int, onSas: ((String) -> Unit)?): JSONObject =
        exchange(null) { it.requestAccess(access, timeoutMs, onSas) }

    private fun acceptSession(response: JSONObject) {
        // Responses that are not paired, and any response after close, are not passed on.
        if (response.opt("paired") == true && !closed) onSession(response)
    }

    override fun requestNdjsonStream(
        path: String,
        body: JSONObject,
        timeoutMs: Int,
        onDelta: TextDeltaListener?,
        cancelSignal: TransportCancellation?,
        onEvent: TurnEventListener?
    ): String = exchange(cancelSignal) { it.requestNdjsonStream(path, body, timeoutMs, onDelta, cancelSignal, onEvent) }

    override fun requestJsonStream(
        path: String,
        body: JSONObject,
        timeoutMs: Int,
        limitBytes: Int,
        onDelta: TextDeltaListener?,
        cancelSignal: TransportCancellation?,
        onEvent: TurnEventListener?
    ): JSONObject = exchange(cancelSignal) {
        it.requestJsonStream(path, body, timeoutMs, limitBytes, onDelta, cancelSignal, onEvent)
    }

    // Sets revoked before closing, so close publishes PAIRING_REVOKED instead of DISCONNECTED.
    fun revoke() { revoked = true; close() }

    // Runs only once. It closes retiring channels even if requests are still running on them, and
    // stops the worker so no further probes or retries run.
    @Synchronized override fun close() {
        if (closed) return; closed = true
        try { networkSubscription?.close() } catch (_: RuntimeException) {}
        recovery?.cancel(false)
        prepareSessionCheck = null
        networkWork.shutdownNow()
        selected = null
        subscription?.close(); lan?.close(); wan?.close()
        retiring.forEach(PqChannel::close); retiring.clear()
        changes.publish(
            if (revoked) ConnectionState.PAIRING_REVOKED else ConnectionState.DISCONNECTED,
            Long.MAX_VALUE
        )
    }
}
