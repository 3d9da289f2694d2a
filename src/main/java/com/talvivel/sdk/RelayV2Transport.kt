/*
 * Keeps one encrypted, resumable session with the bridge and carries JSON and streaming requests
 * over it as numbered mux streams. Callers block on a single monitor in awaitConnection, which
 * starts a background channelLoop; that loop opens the websocket, runs or resumes the handshake,
 * starts a writer thread and then reads frames until the socket fails. Outgoing mux frames are
 * sealed, given a sequence number and kept in a replay map until the bridge acknowledges them, so
 * a resumed socket can resend them. Incoming frames are routed by request id to RelayMuxReply
 * objects that waiting callers drain, and close or revocation fails every pending request.
 */
package com.talvivel.sdk

import com.talvivel.proto.TalvivelProto
import org.json.JSONObject
import java.io.IOException
import java.net.URI
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Arrays
import java.util.Base64
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket

/** Encrypted v2 channel to the bridge, over the relay or, with a local dialer, over the LAN. */
class RelayV2Transport(
    private val binding: BridgeBinding,
    private val appId: String,
    private val packageName: String,
    identity: TalvivelProto.Identity,
    bearer: String?,
    private val onRevoked: () -> Unit,
    private val localDial: ((Int) -> SSLSocket)?,
    relayCredentials: RelayAppCredentials?,
) : PqChannel {
    /**
     * Without a local dialer the relay URL is used; with one, a wss URI is built from the last LAN
     * endpoint. requireNotNull makes construction fail if the field that path needs is absent.
     */
    private val endpoint = URI(
        if (localDial == null) requireNotNull(binding.relayUrl)
        else "wss://${requireNotNull(binding.lastLanEndpoint)}/v2/client",
    )

    /**
     * Guards every mutable field below and is the monitor for timed waits. Each state change calls
     * notifyAll so that waiters in waitUntil and the writer check their conditions again.
     */
    private val lock = Object()
    private val events = ConnectionEvents(ConnectionState.RECONNECTING)

    /**
     * Each publish takes the next number from here, so listeners can order states that come from
     * different threads; close publishes with Long.MAX_VALUE, which ranks its state after all
     * others.
     */
    private val eventOrder = AtomicLong()
    /**
     * Volatile because handshake and verifiedPin read it outside the lock. It starts from the
     * stored pin, and a handshake whose bridge pin differs is rejected.
     */
    @Volatile private var pin: String? = binding.identityPin
    /**
     * A private copy, so close can zero it without touching the caller's identity.
     */
    private val secret: ByteArray = identity.secretKey.clone()
    private val peer = Base64.getUrlDecoder().decode(binding.bridgePublicKey)
    /**
     * Base headers for every websocket open; channelLoop copies them each attempt and adds the
     * session headers when resuming.
     */
    private val headers = mutableMapOf(
        "X-Talvivel-App" to appId,
        "X-Talvivel-Target" to binding.bridgeId,
        "X-Talvivel-Device" to TalvivelProto.deviceMauHash(appId, identity.publicKey),
        "X-Talvivel-Bundle" to packageName,
    ).apply {
        // The relay Authorization header is added only on the relay path, never for a LAN
        // connection.
        if (localDial == null) relayCredentials?.authorizationFor(endpoint)?.let { put("Authorization", it) }
    }
    /**
     * Null means requests carry no authorization header. exchange reads it once when a request is
     * registered, and close clears it.
     */
    private var bearer: String? = bearer
    private val connectedState =
        if (localDial == null) ConnectionState.CONNECTED_RELAY else ConnectionState.CONNECTED_LAN

    /**
     * 0 means no established crypto session; it becomes nonzero after a full handshake and is
     * freed by resetSession.
     */
    private var handle = 0L
    /**
     * sessionId and resumeToken are set together after a fresh handshake; while they are present,
     * the next open asks the relay to resume instead of starting over.
     */
    private var sessionId: String? = null
    private var resumeToken: String? = null
    private var socket: RelayWebSocket? = null
    /**
     * True only while a handshaken socket is up and the bridge has not been reported disconnected;
     * it gates frame sending and awaitConnection.
     */
    private var available = false
    /**
     * Tells the first connect apart from later ones, and only later ones trigger
     * verifyReconnectedGrant.
     */
    private var connectedOnce = false
    /**
     * The running connect loop, shared by all concurrent callers. It is set to null when the loop
     * gives up, so the next caller starts a new one.
     */
    private var attempt: Attempt? = null
    /**
     * Request ids start at 1. Once the counter overflows to a non-positive value, exchange refuses
     * new requests until the transport is replaced.
     */
    private var nextId = 1
    private val requests = LinkedHashMap<Int, RelayMuxReply>()
    /**
     * sent is the last client sequence assigned, highestDispatched the highest one the writer
     * handed to a socket, and received the last bridge sequence accepted in order.
     */
    private var sent = 0L
    private var highestDispatched = 0L
    private var received = 0L
    /**
     * Bumped when the bridge comes back online, which makes the writer acknowledge the current
     * received value again from zero.
     */
    private var ackEpoch = 0L
    /**
     * Sealed frames keyed by sequence, kept until the bridge acknowledges them. replayBytes is
     * their total size, which exchange keeps below WINDOW.
     */
    private val replay = TreeMap<Long, ByteArray>()
    private var replayBytes = 0
    /**
     * Together these let only one grant check run at a time; a request made during a run sets
     * checkGrantAgain, which buys exactly one more pass.
     */
    private var checkingGrant = false
    private var checkGrantAgain = false
    private var closed = false
    private var revoked = false
    private var notifiedRevocation = false
    /**
     * The handle whose SAS was last returned by connect. Pairing with a code, or with access other
     * than chat, requires it to equal the current handle.
     */
    private var displayedSasHandle = 0L

    init {
        // Both ids must be 3 to 128 characters of letters, digits, dot, underscore or hyphen.
        require(listOf(appId, packageName).all { Regex("[A-Za-z0-9._-]{3,128}").matches(it) })
        // The secret key must derive the identity's public key, or construction fails.
        require(Arrays.equals(TalvivelProto.publicKeyFromSecret(secret), identity.publicKey))
        // A bearer is accepted only when a bridge pin is already known, and it must be a
        // 43-character URL-safe token.
        require(bearer == null || (pin != null && bearer.matches(tokenPattern)))
    }

    /**
     * Kept for Java callers; it passes no relay credentials, so no relay Authorization header is
     * ever sent.
     */
    @JvmOverloads
    constructor(
        binding: BridgeBinding,
        appId: String,
        packageName: String,
        identity: TalvivelProto.Identity,
        bearer: String? = null,
        onRevoked: () -> Unit = {},
        localDial: ((Int) -> SSLSocket)? = null,
    ) : this(binding, appId, packageName, identity, bearer, onRevoked, localDial, null)

    /** Bridge identity pin; fails while none is known. */
    internal fun verifiedPin(): String = checkNotNull(pin)

    override val connectionState: ConnectionState get() = events.state

    /**
     * Closing the returned handle removes the subscription first and then closes the wrapping
     * observer.
     */
    override fun observeConnection(listener: ConnectionStateListener): AutoCloseable {
        val observer = RelayStateObserver(listener)
        val link = events.subscribe(observer)
        return AutoCloseable { link.close(); observer.close() }
    }

    /** Replaces the revocable bearer used for later encrypted application streams. */
    override fun setBearer(value: String) {
        // Uses the same token rules as the constructor and fails after close or revocation.
        // Requests already registered keep the bearer they captured.
        synchronized(lock) {
            require(pin != null && value.matches(tokenPattern))
            checkOpen()
            bearer = value
        }
    }

    /**
     * Blocks until a session is available. It then records the handle as the one whose SAS was
     * shown and returns that SAS, so a later pairing can prove the user compared the code for this
     * exact session.
     */
    override fun connect(timeoutMs: Int): String = synchronized(lock) {
        awaitConnection(deadline(timeoutMs), null)
        displayedSasHandle = handle
        TalvivelProto.sessionSas(handle)
    }

    /** Handshake transcript of the current session. */
    fun sessionTranscript(): ByteArray = synchronized(lock) {
        // check(handle != 0L) fails when no handshake has completed since the last reset.
        checkOpen()
        check(handle != 0L)
        TalvivelProto.sessionTranscript(handle)
    }

    fun reconnect() {
        // Only the socket is closed. The read loop then fails, and channelLoop decides from the
        // resulting error whether to resume or give up.
        val current = synchronized(lock) { socket }
        current?.close()
    }

    override fun requestJson(
        path: String,
        body: JSONObject,
        timeoutMs: Int,
        limitBytes: Int,
        cancelSignal: TransportCancellation?,
    ): JSONObject {
        // Message paths always stream. A final object of type done with a string reply is reduced
        // to an object holding only that reply.
        if (path.endsWith("/messages")) {
            val response = exchange(
                path,
                body,
                timeoutMs,
                limitBytes,
                true,
                null,
                null,
                cancelSignal,
            )
            return if (response.opt("type") == "done" && response.opt("reply") is String) {
                JSONObject().put("reply", response.getString("reply"))
            } else {
                response
            }
        }
        return exchange(path, body, timeoutMs, limitBytes, false, null, null, cancelSignal)
    }

    override fun requestNdjsonStream(
        path: String,
        body: JSONObject,
        timeoutMs: Int,
        onDelta: TextDeltaListener?,
        cancelSignal: TransportCancellation?,
        onEvent: TurnEventListener?,
    ): String {
        // Streams with a fixed 6_291_584-byte response limit. A missing or non-string reply is
        // treated as an invalid frame, and the text then passes through TextReply.requireSize.
        val response = exchange(
            path,
            body,
            timeoutMs,
            TextReply.MAX_LINE_BYTES,
            true,
            onDelta,
            onEvent,
            cancelSignal,
        )
        return TextReply.requireSize(response.opt("reply") as? String ?: invalidRelayFrame())
    }

    override fun requestJsonStream(
        path: String,
        body: JSONObject,
        timeoutMs: Int,
        limitBytes: Int,
        onDelta: TextDeltaListener?,
        cancelSignal: TransportCancellation?,
        onEvent: TurnEventListener?,
    ): JSONObject = exchange(
        path,
        body,
        timeoutMs,
        limitBytes,
        true,
        onDelta,
        onEvent,
        cancelSignal,
    )

    /**
     * With onSas, the SAS is computed under the lock for the handle in use, and the callback runs
     * outside the lock. That handle is then passed as expectedHandle, so if the session changed in
     * between, the request fails with session_expired instead of being granted on an unverified
     * session.
     */
    override fun requestAccess(
        access: AccessLevel,
        timeoutMs: Int,
        onSas: ((String) -> Unit)?,
    ): JSONObject {
        var expected: Long? = null
        if (onSas != null) {
            val (captured, sas) = synchronized(lock) {
                awaitConnection(deadline(timeoutMs), null)
                handle to TalvivelProto.sessionSas(handle)
            }
            onSas(sas)
            expected = captured
        }
        return exchange(
            "/v1/session/access",
            JSONObject().put("access", access.wireName),
            timeoutMs,
            1024,
            false,
            null,
            null,
            null,
            expectedHandle = expected,
        )
    }

    private fun exchange(
        path: String,
        body: JSONObject,
        timeoutMs: Int,
        maximumResponseBytes: Int,
        stream: Boolean,
        listener: TextDeltaListener?,
        eventListener: TurnEventListener?,
        cancellation: TransportCancellation?,
        expectedHandle: Long? = null,
    ): JSONObject {
        // Cleared first so the caller can tell afterwards whether any frame of this request was
        // queued.
        cancellation?.requestQueued = false
        // The path must start with /v1/ or /v2/, use only the listed characters, be at most 256
        // characters long and contain no empty segment.
        require(path.length <= 256 && Regex("/v[12]/[A-Za-z0-9_/-]+").matches(path) && "//" !in path)
        // Image and workspace-read paths may ask for up to 12_582_912 bytes and all others for up
        // to 8_388_608; maximumResponseBytes must lie within that range.
        val responseLimit = if (path.endsWith("/image") || path.endsWith("/workspace/read")) {
            12_582_912
        } else {
            8_388_608
        }
        require(maximumResponseBytes in 1..responseLimit)
        val end = deadline(timeoutMs)
        // deadline has already limited timeoutMs to 1_800_000, so this is always 1_800_000 ms
        // after now. It is the overall cap, while end is the caller's timeout.
        val overallEnd = System.nanoTime() +
            maxOf(timeoutMs.toLong(), 1_800_000L) * 1_000_000L
        // The capabilities path must have an empty body and sends zero bytes; every other path
        // sends the JSON text.
        val data = when (path) {
            "/v1/capabilities" -> {
                require(body.length() == 0)
                ByteArray(0)
            }
            else -> body.toString().toByteArray()
        }
        val requestLimit = when {
            path.endsWith("/interactions/respond") -> 33_554_432
            path == "/v1/signage" -> 10_485_760
            path.endsWith("/messages") || path.endsWith("/steer") -> 12_582_912

            path.endsWith("/live") -> 1_048_576
            else -> 98_304
        }
        // The request limits per path run from 98_304 bytes by default up to 33_554_432 bytes for
        // interaction responses.
        require(data.size <= requestLimit)
        var call: RelayMuxReply? = null
        // Runs on the cancelling thread. If the call is registered, a cancel frame is queued and
        // the call is marked cancelled unless it already finished; before registration this only
        // wakes waiters, which then see cancellation.check() fail.
        val cancellationSubscription = cancellation?.onCancel {
            synchronized(lock) {
                call?.let { active -> cancelRequest(active); if (!active.done && active.error == null) active.error = TurnCancelledException() }
                lock.notifyAll()
            }
        }
        try {
            // In one locked step this waits for the session, checks the handle rules and limits,
            // allocates an id, registers the reply and captures the bearer, so no other request
            // can take the same id or slot.
            val (active, authorization) = synchronized(lock) {
                awaitConnection(end, cancellation)
                if (expectedHandle != null && expectedHandle != handle)
                    throw TalvivelException(
                        "Соединение изменилось. Повторите сверку кода.", "session_expired",
                    )
                // Code pairing and non-chat access must follow a connect on this same handle;
                // otherwise the user's SAS check would not cover the session.
                if (
                    path == "/v1/pair" &&
                    displayedSasHandle != handle &&
                    (body.opt("mode") == "code" || body.optString("access", "chat") != "chat")
                )
                    throw TalvivelException(
                        "Соединение изменилось. Повторите сопряжение для сверки кода.",
                        "session_expired",
                    )
                if (requests.size >= 16) throw TalvivelException("Слишком много одновременных запросов.")
                if (nextId <= 0) throw TalvivelException("Подключитесь к компьютеру заново.")
                val id = nextId
                nextId++
                val reply = RelayMuxReply(id, stream, maximumResponseBytes, bearer != null, end, overallEnd)
                call = reply
                requests[reply.id] = reply
                reply to bearer
            }
            // The metadata goes only into the first frame's prefix; its accept value follows the
            // stream flag.
            val metadata = JSONObject().put("content-type", "application/json")
                .put("accept", if (stream) "application/x-ndjson" else "application/json")
            if (authorization != null) metadata.put("authorization", "Bearer $authorization")
            val pathBytes = path.toByteArray()
            val headerBytes = metadata.toString().toByteArray()
            // Layout is a 2-byte path length, the path, a 2-byte header length and the header. For
            // example, "/v1/session" (11 bytes) with a 50-byte header gives a 65-byte prefix.
            val prefix = ByteBuffer.allocate(4 + pathBytes.size + headerBytes.size)
                .putShort(pathBytes.size.toShort()).put(pathBytes)
                .putShort(headerBytes.size.toShort()).put(headerBytes).array()
            var offset = 0
            // Runs at least once, so an empty body still sends one opening frame marked as the
            // end. The first chunk fits MAX_BODY minus the prefix: a 100_000-byte body with a
            // 65-byte prefix is sent as 65_464 bytes and then 34_536 bytes.
            do {
                val first = offset == 0
                val header = if (first) prefix else EMPTY
                val chunk = minOf(data.size - offset, MAX_BODY - header.size)
                val payload = ByteBuffer.allocate(header.size + chunk)
                    .put(header).put(data, offset, chunk).array()
                // Bit 1 marks a streamed request on its first frame, and bit 2 marks the frame
                // that carries the last body byte.
                val flags = (if (first && stream) TalvivelProto.FLAG_WANT_STREAM else 0) or
                    (if (offset + chunk == data.size) TalvivelProto.FLAG_END_OF_BODY else 0)
                synchronized(lock) {
                    while (true) {
                        cancellation?.check()
                        active.error?.let { throw it }
                        checkOpen()
                        // If the bridge has already answered, the rest of the body is dropped.
                        if (active.done) break
                        // Back-pressure: the loop waits while the bridge is offline, while this
                        // frame plus 41 bytes of overhead would push the replay buffer past WINDOW
                        // minus 8_192, or while 240 frames are still unacknowledged.
                        if (!available ||
                            replayBytes + 41 + payload.size > WINDOW - 8_192 ||
                            replay.size >= 240
                        ) {
                            waitUntil(end)
                            continue
                        }
                        // 16 opens a request stream, 17 continues its body.
                        queue(if (first) 16 else 17, active.id, flags, payload)
                        cancellation?.requestQueued = true
                        active.startedRequest = true
                        break
                    }
                }
                offset += chunk
            } while (offset < data.size && !synchronized(lock) { active.done })
            while (true) {
                // Batches are taken under the lock, but the listeners are called without it, so a
                // slow listener does not block the reader thread.
                val batch = synchronized(lock) { awaitReply(active, cancellation) }
                if (batch.delta.isNotEmpty()) listener?.onDelta(batch.delta)
                if (batch.events.isNotEmpty() && eventListener != null) batch.events.forEach { eventListener.onEvent(it) }
                if (batch.done) break
            }
            cancellation?.check()
            return active.finish(path)
        } catch (error: PairingRevokedException) {
            markRevoked()
            throw error
        } finally {
            cancellationSubscription?.close()
            // The call is always unregistered; if it started and did not finish, cancelRequest
            // also tells the bridge to drop it.
            synchronized(lock) { call?.let { active -> requests.remove(active.id); cancelRequest(active) } }
        }
    }

    private fun cancelRequest(call: RelayMuxReply) {
        // A cancel is sent at most once per started request, and only while the session is open;
        // clearing startedRequest prevents a second one.
        if (!closed && !call.done && call.startedRequest && handle != 0L) {
            queue(18, call.id, 0, EMPTY)
            call.startedRequest = false
        }
    }

    /**
     * Returns as soon as any delta, event or completion is pending, so streamed text reaches the
     * caller in small batches. Waiting past the reply's own deadline throws from waitUntil.
     */
    private fun awaitReply(
        call: RelayMuxReply,
        cancellation: TransportCancellation?,
    ): ReplyBatch {
        while (true) {
            cancellation?.check()
            call.error?.let { throw it }
            val deltas = call.takeDeltas()
            val events = call.takeEvents()
            if (deltas.isNotEmpty() || events.isNotEmpty() || call.done) {
                return ReplyBatch(deltas, events, call.done)
            }
            waitUntil(call.deadlineNanos)
        }
    }

    private fun queue(kind: Int, id: Int, flags: Int, payload: ByteArray) {
        // Must be called with the lock held. The mux frame is sealed with the session handle and
        // the next sequence, wrapped as a flag-1 client frame and kept in replay; the writer
        // thread, woken by notifyAll, does the actual send.
        val plain = TalvivelProto.encodeMuxFrame(kind, id, flags, payload)
        val seq = sent + 1
        val frame = TalvivelProto.encodeClientFrame(1, seq, TalvivelProto.sealPayload(handle, 1, seq, plain))
        replay[seq] = frame
        replayBytes += frame.size
        sent = seq
        lock.notifyAll()
    }

    private fun awaitConnection(end: Long, cancellation: TransportCancellation?) {
        checkOpen(); cancellation?.check()
        // Reuses a running attempt or starts one on a daemon thread. It returns only when a
        // session is available from this same attempt, and it throws the attempt's error once the
        // loop gives up.
        val current = attempt ?: Attempt().also { attempt = it; background("connect") { channelLoop(it) } }
        while (true) {
            checkOpen(); cancellation?.check()
            current.error?.let { throw it }
            if (available && attempt === current) return
            waitUntil(end)
        }
    }

    /**
     * May return early on notify or a spurious wake, so callers loop and recheck. Once the
     * deadline has passed it throws BridgeOfflineException; an interrupt keeps the interrupt flag
     * set and is reported as a cancellation.
     */
    private fun waitUntil(end: Long) {
        val remainingNanos = end - System.nanoTime()
        if (remainingNanos <= 0) throw BridgeOfflineException("Истекло время ожидания ответа компьютера.")
        try {
            TimeUnit.NANOSECONDS.timedWait(lock, remainingNanos)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            throw TurnCancelledException()
        }
    }

    private fun checkOpen() {
        // Revocation is checked before close, so a revoked transport reports
        // PairingRevokedException.
        if (revoked) throw PairingRevokedException()
        if (closed) throw TalvivelException("Подключение завершено.")
    }

    /**
     * Retries only network failures on a resumable relay session. The delay doubles from 100 ms
     * (100, 200, 400, 800, 1600, then 2000 ms), and the loop gives up once 55 seconds pass without
     * a successful handshake.
     */
    private fun channelLoop(current: Attempt) {
        var outage = 0L
        var retryDelay = 100L
        var retriedExpiredSession = false
        lateinit var error: TalvivelException
        while (true) {
            var channel: RelayWebSocket? = null
            var handshaken = false
            error = try {
                val requestHeaders = synchronized(lock) {
                    checkOpen()
                    // When resuming, it adds the session id, the resume token and the last bridge
                    // sequence received, so the relay can replay what this client missed.
                    headers.toMutableMap().also { request ->
                        sessionId?.let {
                            request["X-Talvivel-Session"] = it
                            request["X-Talvivel-Resume-Token"] = requireNotNull(resumeToken)
                            request["X-Talvivel-Last-Seq"] = received.toString()
                        }
                    }
                }
                val opened = RelayWebSocket.open(endpoint, requestHeaders, 8_000, localDial)
                channel = opened
                synchronized(lock) {
                    checkOpen()
                    socket = opened
                }
                // Returns the last client sequence the bridge holds; the writer resends replay
                // frames after it.
                val acknowledged = opened.duringHandshake { handshake(opened) }
                handshaken = true
                retriedExpiredSession = false
                val reconnected = synchronized(lock) {
                    checkOpen()
                    available = true
                    lock.notifyAll()
                    val alreadyConnected = connectedOnce
                    connectedOnce = true
                    alreadyConnected
                }
                publish(connectedState)
                // Set after the handshake to 65 seconds, well above the 20-second heartbeat, so a
                // silent link is detected.
                opened.readTimeout(65_000)
                // One writer per socket; it stops by itself once this socket is no longer current.
                background("sender") { writer(opened, acknowledged) }
                if (reconnected) verifyReconnectedGrant()
                // Never returns normally; the attempt ends only through an exception, which is
                // mapped to error below.
                readMessages(opened)
            } catch (failure: RelayClose) {
                // For close status 4403 the close reason is used as the error code; for other
                // statuses the code comes from the status.
                relayError(if (failure.status == 4403) failure.reason else null, failure.status)
            } catch (failure: TalvivelException) {
                failure
            } catch (failure: SSLHandshakeException) {
                TalvivelException(
                    "Не удалось подтвердить сертификат ретранслятора.",
                    "invalid_relay_certificate",
                )
            } catch (failure: IOException) {
                BridgeOfflineException("Не удалось связаться с компьютером по сети.")
            } catch (failure: Exception) {
                TalvivelException(
                    "Не удалось подтвердить защищённое соединение с компьютером.",
                    "handshake_failed",
                )
            } finally {
                // Runs on every exit, so requests stop being sent until a new handshake makes the
                // session available again.
                synchronized(lock) {
                    if (socket === channel) socket = null
                    available = false
                    lock.notifyAll()
                }
                channel?.close()
            }
            // Only relay sessions with a session id can resume; LAN connections and closed
            // transports cannot.
            val canResume = synchronized(lock) { localDial == null && sessionId != null && !closed }
            val retryStarted = System.nanoTime()
            // The outage clock restarts after any successful handshake, and on the first failure.
            if (handshaken || outage == 0L) {
                outage = retryStarted
                retryDelay = 100L
            }
            // An expired session is retried once with a fresh handshake and no delay, after
            // failing the requests that belonged to the old session.
            if (
                canResume &&
                error.code == "session_expired" &&
                !retriedExpiredSession
            ) {
                synchronized(lock) {
                    failRequests(error)
                    resetSession()
                }
                retriedExpiredSession = true
                publish(ConnectionState.RECONNECTING)
                continue
            }
            if (
                !canResume ||
                error !is BridgeOfflineException ||
                retryStarted - outage >= 55_000_000_000L
            ) break
            publish(ConnectionState.RECONNECTING)
            // close wakes this wait through notifyAll; the next pass then fails in checkOpen, and
            // since the transport is closed the loop stops.
            synchronized(lock) { if (!closed) lock.wait(retryDelay) }
            retryDelay = minOf(2_000L, retryDelay * 2)
        }
        // RelayOffline is not a BridgeOfflineException, so it ends the loop without retries and is
        // only converted for callers here.
        val reported = if (error is RelayOffline) BridgeOfflineException() else error
        // The attempt is cleared and the session dropped, so the next awaitConnection starts a
        // fresh loop.
        val order = synchronized(lock) {
            current.error = reported
            failRequests(reported)
            resetSession()
            attempt = null
            if (reported is PairingRevokedException) revoked = true
            lock.notifyAll()
            eventOrder.incrementAndGet()
        }
        if (reported is PairingRevokedException) markRevoked() else events.publish(ConnectionState.BRIDGE_OFFLINE, order)
    }

    /** Returns the last client sequence the bridge accepted; 0 for a fresh session. */
    private fun handshake(socket: RelayWebSocket): Long {
        // The relay's first message must be a text session_ready carrying a canonical UUID session
        // id and a 43-character token.
        val text = socket.read()
        if (text.binary) invalidRelayFrame()
        val ready = control(text)
        if (ready.opt("type") != "session_ready") invalidRelayFrame()
        val id = ready.opt("sessionId") as? String ?: invalidRelayFrame()
        val token = ready.opt("resumeToken") as? String ?: invalidRelayFrame()
        if (UUID.fromString(id).toString() != id || !token.matches(tokenPattern)) invalidRelayFrame()
        val lastClientSeq = ready.sequence("lastClientSeq")
        val dispatchedBridgeSeq = ready.sequence("lastBridgeSeq")
        synchronized(lock) {
            checkOpen()
            // A resume must echo the same id and token. lastClientSeq may not exceed what was
            // dispatched, and if the bridge is behind, the next frame must still be in replay. For
            // example, with sent 10 and replay 8 to 10, a report of 7 passes but 5 fails because 6
            // was dropped. The bridge's sequence may not be behind received.
            if (sessionId != null) {
                if (ready.opt("resumed") != true ||
                    id != sessionId ||
                    token != resumeToken ||
                    lastClientSeq < 0 || lastClientSeq > highestDispatched || lastClientSeq < this.sent && replay[lastClientSeq + 1] == null ||
                    dispatchedBridgeSeq < received
                ) invalidRelayFrame()
                return lastClientSeq
            }
        }
        // A fresh session must report resumed false and both sequences as zero.
        if (ready.opt("resumed") != false || lastClientSeq != 0L || dispatchedBridgeSeq != 0L) invalidRelayFrame()
        val start = synchronized(lock) {
            // Taken under the lock after checkOpen because close zeroes the secret.
            checkOpen(); TalvivelProto.startClientHandshake(secret)
        }
        var complete = false
        try {
            socket.send(TalvivelProto.encodeClientFrame(0, 0, start.clientHello))
            val serverFrame = socket.read()
            if (!serverFrame.binary) { control(serverFrame); invalidRelayFrame() }
            val server = TalvivelProto.parseClientFrame(serverFrame.bytes)
            if (server.flags != 0 || server.seq != 0L) invalidRelayFrame()
            // Completes the handshake against the bridge public key from the binding and yields
            // the confirmation to send.
            val confirmation = TalvivelProto.clientHandshakeFinish(start.handle, server.payload, peer)
            val newPin = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(TalvivelProto.peerIdentityPin(start.handle))
            // The first successful handshake fixes the pin; any later handshake with a different
            // bridge identity fails.
            if (pin != null && pin != newPin) {
                throw TalvivelException("Изменился ключ компьютера.", "handshake_failed")
            }
            pin = newPin
            socket.send(TalvivelProto.encodeClientFrame(0, 0, confirmation))
            // The handle and session ids are committed together only after the confirmation has
            // been sent.
            synchronized(lock) { checkOpen(); handle = start.handle; sessionId = id; resumeToken = token; complete = true }
            return 0L
        } finally {
            // A half-finished native handshake is released on any failure.
            if (!complete) TalvivelProto.closeSession(start.handle)
        }
    }

    /**
     * Accepts only a non-negative Int or Long; anything else is treated as an invalid frame.
     */
    private fun JSONObject.sequence(field: String): Long {
        val value = when (val raw = opt(field)) {
            is Long -> raw
            is Int -> raw.toLong()
            else -> invalidRelayFrame()
        }
        if (value < 0) invalidRelayFrame()
        return value
    }

    /**
     * Send order: a pending acknowledgement first, then the next replay frame after next, and
     * otherwise a ping once HEARTBEAT has passed since the last send.
     */
    private fun writer(socket: RelayWebSocket, firstSeq: Long) {
        var next = firstSeq
        var acknowledged = 0L
        var acknowledgementEpoch = 0L
        var nextPing = System.nanoTime() + HEARTBEAT
        try {
            while (true) {
                val frame = synchronized(lock) {
                    while (true) {
                        if (this.socket !== socket || closed) return
                        if (acknowledgementEpoch != ackEpoch) { acknowledged = 0; acknowledgementEpoch = ackEpoch }
                        // Acknowledges the bridge's frames up to received with a flag-4 frame that
                        // carries no payload.
                        if (received > acknowledged) { acknowledged = received; return@synchronized TalvivelProto.encodeClientFrame(4, acknowledged, EMPTY) }
                        if (available) {
                            // higherEntry moves strictly forward, so each replay frame is sent at
                            // most once per socket; frames are sent only while available.
                            replay.higherEntry(next)?.let {
                                next = it.key
                                highestDispatched = maxOf(highestDispatched, next)
                                return@synchronized it.value
                            }
                        }
                        val remaining = nextPing - System.nanoTime()
                        if (remaining <= 0) break
                        TimeUnit.NANOSECONDS.timedWait(lock, remaining)
                    }
                    null
                }
                if (frame == null) socket.ping() else socket.send(frame)
                nextPing = System.nanoTime() + HEARTBEAT
            }
        } catch (_: Exception) {
            // Any send failure closes the socket, which makes the reader and thus channelLoop
            // fail.
            socket.close()
        }
    }

    private fun readMessages(socket: RelayWebSocket): Nothing {
        while (true) receive(socket.read())
    }

    private fun control(message: RelayWebSocket.Message): JSONObject {
        // Control text is capped at 8_192 bytes, and an error-type message is thrown as the
        // matching relay error.
        if (message.bytes.size > 8_192) invalidRelayFrame()
        val body = relayJson(message.bytes)
        if (body.opt("type") == "error") throw relayError(body.optString("code"))
        return body
    }

    private fun receive(message: RelayWebSocket.Message) {
        // The only text messages accepted after the handshake are bridge reconnect and disconnect
        // notices.
        if (!message.binary) {
            val becameOnline = when (control(message).opt("type")) {
                "bridge_reconnected" -> true
                "bridge_disconnected" -> false
                else -> invalidRelayFrame()
            }
            val recovered = synchronized(lock) {
                checkOpen()
                // restored is true only when the bridge comes back from offline; that case checks
                // the grant again and bumps ackEpoch so the writer acknowledges again.
                val restored = becameOnline && !available
                available = becameOnline
                if (becameOnline) ackEpoch++
                lock.notifyAll()
                restored
            }
            publish(if (becameOnline) connectedState else ConnectionState.RECONNECTING)
            if (recovered) verifyReconnectedGrant()
            return
        }
        val frame = TalvivelProto.parseClientFrame(message.bytes)
        synchronized(lock) {
            checkOpen()
            when (frame.flags) {
                1 -> {
                    // A frame that does not open is dropped without advancing received; an opened
                    // frame must be exactly the next sequence.
                    val plain = TalvivelProto.openPayload(handle, frame.flags, frame.seq, frame.payload)
                        ?: return
                    if (frame.seq != received + 1) invalidRelayFrame()
                    val parsed = TalvivelProto.parseMuxFrame(plain)
                    // Type 48 and replies for unknown request ids are skipped, but their sequence
                    // still counts as received.
                    if (parsed.msgType == 49) {
                        // A revocation notice carries the SHA-256 of the revoked bearer.
                        bearer?.let { token ->
                            val suppliedHash = MessageDigest.getInstance("SHA-256")
                                .digest(token.toByteArray(Charsets.US_ASCII))
                            if (MessageDigest.isEqual(suppliedHash, parsed.body)) throw PairingRevokedException()
                        }
                    } else if (parsed.msgType != 48) {
                        requests[parsed.requestId]?.let { active ->
                            try {
                                active.accept(parsed)
                            } catch (error: TalvivelException) {
                                // An error reply fails only its own request.
                                active.error = error
                            }
                        }
                    }
                    received = frame.seq
                }
                // The payload is opened but its result is not used.
                2 -> TalvivelProto.openPayload(handle, frame.flags, frame.seq, frame.payload)
                4 -> {
                    // Acknowledgement: drop replay frames the bridge has received.
                    if (frame.seq < 0 || frame.seq > highestDispatched || frame.payload.isNotEmpty()) invalidRelayFrame()
                    while (replay.isNotEmpty() && replay.firstKey() <= frame.seq) {
                        replayBytes -= requireNotNull(replay.pollFirstEntry()).value.size
                    }
                }
                else -> invalidRelayFrame()
            }
            lock.notifyAll()
        }
    }

    /**
     * Only with a bearer, and with at most one checker at a time. The /v1/session request reports
     * revocation through exchange, which calls markRevoked.
     */
    private fun verifyReconnectedGrant() {
        synchronized(lock) {
            if (bearer == null || closed) return
            if (checkingGrant) { checkGrantAgain = true; return }
            checkingGrant = true
        }
        background("verify grant") {
            do {
                try {
                    requestJson("/v1/session", JSONObject(), 5_000, 4_096)
                } catch (_: IOException) {
                    // Revocation is handled inside exchange; other failures are ignored.
                }
                val again = synchronized(lock) {
                    (checkGrantAgain && !closed).also { checkGrantAgain = false; if (!it) checkingGrant = false }
                }
            } while (again)
        }
    }

    private fun publish(state: ConnectionState) {
        events.publish(state, eventOrder.incrementAndGet())
    }

    /**
     * Must be called with the lock held. An unfinished request keeps its first error, and clearing
     * startedRequest stops cancelRequest from sending a cancel for it.
     */
    private fun failRequests(error: TalvivelException) {
        requests.values.filterNot(RelayMuxReply::done).forEach {
            if (it.error == null) it.error = error
            it.startedRequest = false
        }
        lock.notifyAll()
    }

    /**
     * Must be called with the lock held. It frees the native session and clears all ids and
     * sequences, so the next open runs a fresh handshake.
     */
    private fun resetSession() {
        if (handle != 0L) TalvivelProto.closeSession(handle)
        handle = 0; displayedSasHandle = 0; sessionId = null; resumeToken = null
        sent = 0; highestDispatched = 0; received = 0; replay.clear(); replayBytes = 0
    }

    /**
     * Only the first caller, and only if the transport was not already closed, closes it and calls
     * onRevoked; exceptions from that callback are swallowed.
     */
    private fun markRevoked() {
        val notify = synchronized(lock) {
            revoked = true
            (!notifiedRevocation && !closed).also { notifiedRevocation = true }
        }
        if (notify) {
            close()
            try {
                onRevoked()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Runs once. Under the lock it zeroes the secret, drops the bearer and session, and fails
     * pending requests with the revoked or the closed error.
     */
    override fun close() {
        val current = synchronized(lock) {
            if (closed) return
            closed = true
            available = false
            secret.fill(0)
            bearer = null
            resetSession()
            failRequests(if (revoked) PairingRevokedException() else TalvivelException("Подключение завершено."))
            socket.also { socket = null }
        }
        current?.let { opened ->
            // Say goodbye in the background; the timer force-closes the socket if that stalls.
            val force = RelayIo.timer.schedule(Runnable { opened.close() }, 250, TimeUnit.MILLISECONDS)
            background("close") { try { opened.goodbye() } catch (_: IOException) {} finally {
                opened.close(); force.cancel(false)
            } }
        }
        // Long.MAX_VALUE makes this final state outrank any state published later by other
        // threads.
        events.publish(if (revoked) ConnectionState.PAIRING_REVOKED else ConnectionState.DISCONNECTED, Long.MAX_VALUE)
    }

    /**
     * An explicit code wins over the close status. For example, 4410 with no code becomes
     * RelaySessionExpiredException, and an unknown status falls through to relay_closed.
     */
    private fun relayError(code: String?, status: Int = 0): TalvivelException {
        val resolved = code ?: when (status) {
            4401 -> "app_unauthorized"
            4402 -> "quota_exceeded"
            4403 -> "bridge_offline"
            4404 -> "bridge_offline"
            4410 -> "session_expired"
            4429 -> "rate_limited"
            else -> null
        }
        return when (resolved) {
            "bridge_offline", "pairing_revoked" -> RelayOffline()
            "busy", "bridge_busy", "rate_limited" ->
                TalvivelException("Ретранслятор занят. Повторите позже.", code ?: "rate_limited")
            "quota_exceeded" -> RelayQuotaExceededException()
            "handshake_failed" -> TalvivelException(
                "Компьютер не подтвердил защищённое соединение.", "handshake_failed",
            )
            "session_expired" -> RelaySessionExpiredException()
            "app_unauthorized" -> RelayAppUnauthorizedException()
            else -> TalvivelException("Ретранслятор закрыл соединение.", "relay_closed")
        }
    }

    /**
     * Holds the terminal error of one connect loop for every caller waiting on it.
     */
    private class Attempt { var error: TalvivelException? = null }
    private class RelayOffline : TalvivelException("Компьютер сейчас недоступен.", "bridge_offline")

    private class ReplyBatch(
        val delta: String,
        val events: List<TurnEvent>,
        val done: Boolean,
    )

    companion object {
        /**
         * Applies to bearers, resume tokens and the relay token: 43 URL-safe characters.
         */
        private val tokenPattern = Regex("[A-Za-z0-9_-]{43}")
        private val EMPTY = ByteArray(0)
        /**
         * 20 seconds, in nanoseconds.
         */
        private const val HEARTBEAT = 20_000_000_000L
        /**
         * Caps the buffered replay bytes, which exchange checks before queuing.
         */
        private const val WINDOW = 1_048_576
        /**
         * Largest mux payload per frame, prefix included.
         */
        private const val MAX_BODY = 65_529

        /**
         * Daemon threads, so they do not keep the process alive.
         */
        private fun background(label: String, run: () -> Unit): Thread =
            Thread({ run() }, "Talvivel relay $label").apply {
                isDaemon = true
                start()
            }

        /**
         * The timeout must be 1 to 1_800_000 ms; the result is an absolute System.nanoTime
         * deadline.
         */
        private fun deadline(timeoutMs: Int): Long {
            require(timeoutMs in 1..1_800_000)
            return System.nanoTime() + timeoutMs * 1_000_000L
        }
    }
}
