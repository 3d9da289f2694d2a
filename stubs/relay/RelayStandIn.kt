/*
 * Stand-in for the relay server and the computer's bridge, for tests and local tries; it is not
 * the real service. One TLS listener on 127.0.0.1 with a self-signed certificate made at start
 * (IP SAN 127.0.0.1, also written as a trust store for the JVM's javax.net.ssl.trustStore) serves
 * the pair-code redemption (POST /v2/pair-codes/redeem) and the v2 client WebSocket: session_ready,
 * the bridge half of the handshake through the native stand-in, sealed frames with
 * acknowledgements and resumption, and mux requests. Behind the encryption the bridge answers
 * /v1/pair and its grants itself, announcing open-on-computer and, for a TV, game streams. It also
 * serves what the computer's other parts would: /v1/game-stream/start and /stop with a
 * stubs/gamehost GameStreamHost on 127.0.0.1 per stream, /v1/signage (screen answers what
 * [signageScreens] holds for the bearer's screen id; proof and stageError land in
 * [signageReports]) and /v1/threads/{id}/open-on-computer for a chat the computer holds. Every
 * other request goes to the given simulated computer (the SDK's MockTransport); a streamed reply
 * that is no finished turn (a started background review) goes back as a plain reply. The bridge
 * proves itself to the relay with signBridgeAuth.
 * Given a LAN address (a private one that nothing dials), the bridge's own LAN endpoint listens on
 * a second port of 127.0.0.1 with its own self-signed certificate (IP SAN of that address, kept out
 * of the trust store): GET /v2/identity and the same v2 client channel, straight to the bridge,
 * which also resolves pair codes (/v1/pair-code/resolve). The invitation and the pair and session
 * replies announce it as "address:port" with the certificate's SHA-256 as pin. Tests route that
 * address to the loopback port through the device network's socket factory.
 */
package com.talvivel.stubs.relay

import com.talvivel.proto.TalvivelProto
import com.talvivel.sdk.AccessLevel
import com.talvivel.sdk.MockTransport
import com.talvivel.sdk.TalvivelException
import com.talvivel.sdk.TalvivelTransport
import com.talvivel.sdk.TransportCancellation
import com.talvivel.sdk.TurnEvent
import com.talvivel.stubs.GameStreamHost
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.file.Files
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket

class RelayStandIn(private val computer: TalvivelTransport, port: Int = 0, lanAddress: String? = null) : AutoCloseable {
    private val random = SecureRandom()
    private val bridge = TalvivelProto.newIdentity()
    val bridgeKey: String = b64u(bridge.publicKey)
    val bridgeId: String = TalvivelProto.bridgeIdFromPublicKey(bridge.publicKey)
    private val invitationSecret = token()
    private val directory = Files.createTempDirectory("talvivel-relay").toFile()
    /** Trust store holding this relay's certificate, for javax.net.ssl.trustStore (password "changeit"). */
    val trustStore = File(System.getProperty("javax.net.ssl.trustStore") ?: File(directory, "trust.p12").path)
    private val server = listen(certificate("127.0.0.1").first, port)
    val relayUrl = "wss://127.0.0.1:${server.localPort}/v2/client"
    private val lan = lanAddress?.let { certificate(it, trust = false) }
    @Volatile private var lanServer = lan?.let { listen(it.first, 0) }
    /** The bridge's LAN endpoint as announced ("address:port"); its port is the loopback port that serves it. */
    val lanEndpoint = lanServer?.let { "$lanAddress:${it.localPort}" }
    private val lanPin = lan?.let { hex(sha256(it.second)) }
    private val tickets = ConcurrentHashMap<String, String>()
    private val codes = ConcurrentHashMap<String, String>()
    private val grants = ConcurrentHashMap.newKeySet<String>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private val lanSockets = ConcurrentHashMap.newKeySet<Socket>()
    @Volatile private var bridgeOnline = false
    @Volatile private var closed = false
    /** SAS the bridge showed for the last approved pairing. */
    @Volatile var lastPairingSas: String? = null
        private set
    /** Open game streams by session id. */
    val gameHosts = ConcurrentHashMap<String, GameStreamHost>()
    /** What each signage screen shows, by screen id. */
    val signageScreens = ConcurrentHashMap<String, JSONObject>()
    /** Signage proofs and stage errors as received. */
    val signageReports = CopyOnWriteArrayList<JSONObject>()

    init {
        attachBridge(System.currentTimeMillis() / 1000, TalvivelProto.signBridgeAuth(bridgeId, System.currentTimeMillis() / 1000, bridge.secretKey))
        accept(server, false)
        lanServer?.let { accept(it, true) }
    }

    private fun listen(context: SSLContext, port: Int) = (context.serverSocketFactory.createServerSocket() as SSLServerSocket)
        .apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port)) }

    private fun accept(listener: ServerSocket, lan: Boolean) = daemon("accept") {
        while (!closed) { val socket = try { listener.accept() } catch (_: IOException) { break }; (if (lan) lanSockets else sockets) += socket; daemon("client") { serve(socket, lan) } }
    }

    /** The relay admits the bridge only with a fresh signature by the bridge key. */
    private fun attachBridge(timestamp: Long, signature: String) {
        val message = "talvivel-bridge-auth-v1\u0000".toByteArray() + bridgeId.toByteArray() + ByteBuffer.allocate(9).put(0).putLong(timestamp).array()
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(ED25519_PREFIX + bridge.publicKey))
        val verifier = Signature.getInstance("Ed25519").apply { initVerify(key); update(message) }
        check(verifier.verify(Base64.getUrlDecoder().decode(signature)) && System.currentTimeMillis() / 1000 - timestamp < 300)
        bridgeOnline = true
    }

    /** An invitation link for this bridge, as the computer would show it. */
    fun invitation(): String = "talvivel://pair?v=4&bid=$bridgeId&ik=$bridgeKey&pq=$bridgeKey&s=$invitationSecret&relay=" +
        URLEncoder.encode(relayUrl, "UTF-8") + (lanEndpoint?.let { "&lan=" + URLEncoder.encode(it, "UTF-8") } ?: "")

    /** A new nine-digit pair code, as the computer would show it. */
    fun newPairCode(): String {
        val code = (1..9).joinToString("") { random.nextInt(10).toString() }
        codes[TalvivelProto.pairCodeHash(code)] = code
        return code.chunked(3).joinToString("-")
    }

    /** Takes the bridge off the relay (open sessions are told, new ones refused) or brings it back. */
    fun setBridgeOnline(online: Boolean) {
        bridgeOnline = online
        val notice = JSONObject().put("type", if (online) "bridge_reconnected" else "bridge_disconnected").toString()
        sessions.values.forEach { session -> session.socket?.let { runCatching { it.text(notice) } } }
    }

    /** Takes the LAN endpoint down (listener closed, its links dropped) or brings it back on the same port. */
    fun setLanOnline(online: Boolean) {
        if (online == (lanServer != null)) return
        runCatching { lanServer?.close() }
        lanSockets.forEach { runCatching { it.close() } }
        lanServer = if (online) listen(lan!!.first, lanEndpoint!!.substringAfterLast(':').toInt()).also { accept(it, true) } else null
    }

    /** Drops every open connection at once, as a network failure would; sessions stay resumable. */
    fun dropConnections() = sockets.forEach { runCatching { it.close() } }

    /** Revokes every grant and tells each session holding one. */
    fun revokeAll() {
        grants.clear()
        sessions.values.forEach { session -> session.bearer?.let { session.reply(TalvivelProto.MSG_PAIRING_REVOKED, 0, 0, sha256(it.toByteArray())) } }
    }

    override fun close() {
        closed = true
        runCatching { server.close() }
        setLanOnline(false)
        gameHosts.values.forEach { runCatching { it.close() } }
        dropConnections()
        directory.deleteRecursively()
    }

    private fun serve(socket: Socket, lan: Boolean) {
        try {
            socket.soTimeout = 90_000
            val input = DataInputStream(socket.getInputStream().buffered())
            val request = line(input)
            val headers = generateSequence { line(input).takeIf(String::isNotEmpty) }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            val target = request.split(' ').getOrElse(1) { "" }
            when {
                request.startsWith("POST ") && target == "/v2/pair-codes/redeem" -> redeem(socket.getOutputStream(), input, headers)
                lan && request.startsWith("GET ") && target == "/v2/identity" -> http(socket.getOutputStream(), 200,
                    JSONObject().put("bridgeId", bridgeId).put("bridgePublicKey", bridgeKey).put("relayUrl", relayUrl))
                request.startsWith("GET ") && target == "/v2/client" && headers["upgrade"].equals("websocket", true) ->
                    client(WebSocket(socket, input), headers, lan)
                else -> http(socket.getOutputStream(), 404, JSONObject().put("error", "not_found"))
            }
        } catch (_: Exception) {
        } finally {
            sockets -= socket
            lanSockets -= socket
            runCatching { socket.close() }
        }
    }

    private fun redeem(output: OutputStream, input: DataInputStream, headers: Map<String, String>) {
        val body = JSONObject(String(ByteArray(headers["content-length"]?.toInt() ?: 0).also(input::readFully)))
        val ticket = ticketFor(body.optString("codeHash")) ?: return http(output, 404, JSONObject().put("error", "invalid_code"))
        http(output, 200, JSONObject().put("bridgeId", bridgeId).put("bridgePublicKey", bridgeKey)
            .put("relayUrl", relayUrl).put("pairTicket", ticket))
    }

    /** Spends a pair code by its hash for a one-time pair ticket; null for an unknown code. */
    private fun ticketFor(hash: String) = codes.remove(hash)?.let { token().also { tickets[it] = hash } }

    /** Announces the LAN endpoint and its certificate pin in a pair or session reply. */
    private fun routes(reply: JSONObject) = lanEndpoint?.let { reply.put("lanEndpoint", it).put("pin", lanPin) } ?: reply

    private fun client(socket: WebSocket, headers: Map<String, String>, lan: Boolean) {
        socket.upgrade(headers["sec-websocket-key"].orEmpty())
        if (headers["x-talvivel-target"] != bridgeId || !(lan || bridgeOnline)) return socket.close(4403, "bridge_offline")
        val session = headers["x-talvivel-session"]?.let { id ->
            sessions[id]?.takeIf { it.resumeToken == headers["x-talvivel-resume-token"] } ?: return socket.close(4410, "")
        }
        if (session != null) {
            synchronized(session) {
                socket.text(session.ready(true).toString())
                session.socket = socket
                session.replay.tailMap(headers["x-talvivel-last-seq"]?.toLongOrNull() ?: 0, false).values.forEach(socket::binary)
            }
            return session.read(socket)
        }
        val fresh = Session(UUID.randomUUID().toString(), token())
        socket.text(fresh.ready(false).toString())
        val hello = TalvivelProto.parseClientFrame(socket.read())
        val accepted = TalvivelProto.acceptServerHandshake(hello.payload, bridge.secretKey)
        fresh.handle = accepted.handle
        socket.binary(TalvivelProto.encodeClientFrame(0, 0, accepted.serverHello))
        TalvivelProto.serverHandshakeFinalize(accepted.handle, TalvivelProto.parseClientFrame(socket.read()).payload)
        // The relay counts devices by the hash the client announced; it must match the handshake.
        if (headers["x-talvivel-device"] != TalvivelProto.deviceMauHash(headers["x-talvivel-app"].orEmpty(), accepted.peerDevicePublicKey)) {
            return socket.close(4401, "")
        }
        fresh.socket = socket
        sessions[fresh.id] = fresh
        fresh.read(socket)
    }

    private inner class Session(val id: String, val resumeToken: String) {
        var handle = 0L
        @Volatile var socket: WebSocket? = null
        @Volatile var bearer: String? = null
        var received = 0L
        var sent = 0L
        val replay = TreeMap<Long, ByteArray>()
        private val bodies = HashMap<Int, ByteArrayOutputStream>()
        private val cancels = ConcurrentHashMap<Int, TransportCancellation>()

        fun ready(resumed: Boolean) = JSONObject().put("type", "session_ready").put("sessionId", id)
            .put("resumeToken", resumeToken).put("resumed", resumed)
            .put("lastClientSeq", if (resumed) received else 0).put("lastBridgeSeq", if (resumed) sent else 0)

        fun read(socket: WebSocket) {
            while (true) {
                val frame = TalvivelProto.parseClientFrame(socket.read())
                when (frame.flags) {
                    4 -> synchronized(this) { replay.headMap(frame.seq, true).clear() }
                    1 -> {
                        val plain = synchronized(this) {
                            if (frame.seq != received + 1) return@synchronized null
                            TalvivelProto.openPayload(handle, 1, frame.seq, frame.payload)?.also { received = frame.seq }
                        } ?: continue
                        socket.binary(TalvivelProto.encodeClientFrame(4, frame.seq, ByteArray(0)))
                        mux(TalvivelProto.parseMuxFrame(plain))
                    }
                }
            }
        }

        private fun mux(frame: TalvivelProto.DecodedMuxFrame) {
            when (frame.msgType) {
                TalvivelProto.MSG_REQ_CANCEL -> cancels[frame.requestId]?.cancel()
                TalvivelProto.MSG_REQ_HEAD, TalvivelProto.MSG_REQ_BODY -> {
                    val body = bodies.getOrPut(frame.requestId) { ByteArrayOutputStream() }.apply { write(frame.body) }
                    if (frame.meta and TalvivelProto.FLAG_END_OF_BODY == 0) return
                    bodies.remove(frame.requestId)
                    val cancel = TransportCancellation().also { cancels[frame.requestId] = it }
                    daemon("request") { try { request(frame.requestId, ByteBuffer.wrap(body.toByteArray()), cancel) } finally { cancels.remove(frame.requestId) } }
                }
            }
        }

        private fun request(id: Int, prefix: ByteBuffer, cancel: TransportCancellation) {
            val path = String(ByteArray(prefix.short.toInt()).also { prefix.get(it) })
            val meta = JSONObject(String(ByteArray(prefix.short.toInt()).also { prefix.get(it) }))
            val text = String(ByteArray(prefix.remaining()).also { prefix.get(it) })
            val body = if (text.isEmpty()) JSONObject() else JSONObject(text)
            val stream = meta.optString("accept") == "application/x-ndjson"
            val authorization = meta.optString("authorization").removePrefix("Bearer ")
            // The stream starts with its first delta or event, so a reply before any can still go plain.
            var streamed = false
            val part = { type: Int, bytes: ByteArray -> if (!streamed) reply(TalvivelProto.MSG_STREAM_START, id, 200, ByteArray(0)); streamed = true; reply(TalvivelProto.MSG_STREAM_DELTA, id, type, bytes) }
            val result = try {
                val open = path == "/v1/pair" || path == "/v1/pair-code/resolve"
                if (!open && authorization !in grants) throw failure(401, "unauthorized")
                if (!open) bearer = authorization
                when {
                    path == "/v1/pair" -> pair(body)
                    path == "/v1/pair-code/resolve" ->
                        JSONObject().put("pairTicket", ticketFor(body.optString("codeHash")) ?: throw failure(404, "invalid_code"))
                    path == "/v1/disconnect" -> { grants -= authorization; JSONObject().put("disconnected", true) }
                    path == "/v1/session/access" ->
                        computer.requestAccess(AccessLevel.fromWire(body.opt("access")) ?: throw failure(400, "invalid_access"), 30_000, null)
                    path == "/v1/session" -> routes(computer.requestJson(path, body, 600_000, 12_582_912, cancel)
                        .apply { announce(getJSONObject("capabilities"), body) })
                    path == "/v1/game-stream/start" -> startGame(body)
                    path == "/v1/game-stream/stop" -> {
                        (gameHosts.remove(body.optString("sessionId")) ?: throw failure(404, "not_found")).close()
                        JSONObject().put("stopped", true)
                    }
                    path == "/v1/signage" -> signage(body, authorization)
                    path.endsWith("/open-on-computer") -> {
                        computer.requestJson(path.replaceAfterLast('/', "history"), JSONObject(), 600_000, 12_582_912, cancel)
                        JSONObject().put("opened", true)
                    }
                    stream && (path.endsWith("/messages") || path.endsWith("/review")) -> computer.requestJsonStream(
                        path, body, 600_000, 8_388_608,
                        { part(0, it.toByteArray()) }, cancel,
                        if (body.opt("events") != true) null else { event: TurnEvent -> part(1, event.toJson().toString().toByteArray()) },
                    )
                    else -> computer.requestJson(path, body, 600_000, 12_582_912, cancel)
                }
            } catch (error: TalvivelException) {
                val status = error.httpStatus ?: 500
                val answer = if (stream) JSONObject().put("type", "error").put("code", error.code) else JSONObject().put("error", error.code)
                return chunks(id, if (stream) TalvivelProto.MSG_STREAM_END else TalvivelProto.MSG_RESP_HEAD, status, answer)
            }
            val turn = stream && (streamed || result.has("reply"))
            chunks(id, if (turn) TalvivelProto.MSG_STREAM_END else TalvivelProto.MSG_RESP_HEAD, 200, if (turn) result.put("type", "done") else result)
        }

        /** Starts a host for one stream with a fresh key; the reply echoes the request's settings. */
        private fun startGame(body: JSONObject): JSONObject {
            val key = ByteArray(32).also(random::nextBytes)
            val stream = UUID.randomUUID().toString()
            val host = GameStreamHost(key, stream).also { gameHosts[stream] = it }
            return JSONObject().put("sessionId", stream).put("port", host.port).put("streamKey", b64u(key))
                .put("hosts", JSONArray(listOf("127.0.0.1"))).put("width", body.optInt("width")).put("height", body.optInt("height"))
                .put("fps", body.optInt("fps"))
        }

        /** The screen id is the one the SDK derives: the first 8 bytes of the bearer's SHA-256 in hex. */
        private fun signage(body: JSONObject, bearer: String): JSONObject {
            val screen = hex(sha256(bearer.toByteArray()).copyOf(8))
            return when (body.opt("action")) {
                "screen" -> JSONObject().put("screenId", screen).put("screen", signageScreens[screen] ?: throw failure(404, "not_found"))
                "proof", "stageError" -> {
                    signageReports += JSONObject(body.toString()).put("screenId", screen)
                    JSONObject().put("recorded", body.opt("action"))
                }
                else -> throw failure(400, "invalid_action")
            }
        }

        private fun pair(body: JSONObject): JSONObject {
            val ticket = body.optString("pairTicket")
            val valid = if (body.opt("mode") == "code") tickets.remove(ticket) == body.optString("codeHash") else body.opt("secret") == invitationSecret
            if (!valid) throw failure(401, "unauthorized")
            val access = AccessLevel.fromWire(body.opt("access")) ?: throw failure(400, "invalid_access")
            lastPairingSas = TalvivelProto.sessionSas(handle)
            computer.requestAccess(access, 30_000, null)
            val bearer = token().also { grants += it; this.bearer = it }
            return routes(JSONObject().put("token", bearer).put("capabilities", announce(JSONObject().put("access", access.wireName), body)))
        }

        /** What the bridge offers besides chat: open-on-computer always, game streams to a TV. */
        private fun announce(capabilities: JSONObject, request: JSONObject) =
            capabilities.put("openOnComputer", true).put("gameStream", request.opt("deviceKind") == "tv")

        private fun chunks(id: Int, first: Int, status: Int, json: JSONObject) {
            val bytes = json.toString().toByteArray()
            var offset = 0
            do {
                val size = minOf(60_000, bytes.size - offset)
                val end = offset + size == bytes.size
                val part = bytes.copyOfRange(offset, offset + size)
                if (offset == 0) reply(first, id, status or (if (end) 0x8000 else 0), part) else reply(TalvivelProto.MSG_RESP_BODY, id, if (end) 2 else 0, part)
                offset += size
            } while (!end)
        }

        /** Seals one mux frame with the next bridge sequence and keeps it until acknowledged. */
        fun reply(type: Int, id: Int, meta: Int, body: ByteArray) = synchronized(this) {
            val seq = ++sent
            val frame = TalvivelProto.encodeClientFrame(1, seq,
                TalvivelProto.sealPayload(handle, 1, seq, TalvivelProto.encodeMuxFrame(type, id, meta, body)))
            replay[seq] = frame
            socket?.let { runCatching { it.binary(frame) } }
        }
    }

    /** Server side of RFC 6455: reads masked client frames, writes unmasked ones. */
    private class WebSocket(private val socket: Socket, private val input: DataInputStream) {
        private val output = socket.getOutputStream()

        fun upgrade(key: String) = write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray())) + "\r\n\r\n").toByteArray())

        fun read(): ByteArray {
            while (true) {
                val opcode = input.readUnsignedByte() and 0x0F
                val length = when (val short = input.readUnsignedByte() and 0x7F) {
                    126 -> input.readUnsignedShort().toLong()
                    127 -> input.readLong()
                    else -> short.toLong()
                }
                val mask = ByteArray(4).also(input::readFully)
                val payload = ByteArray(length.toInt()).also(input::readFully)
                payload.indices.forEach { payload[it] = (payload[it].toInt() xor mask[it % 4].toInt()).toByte() }
                when (opcode) {
                    0x2 -> return payload
                    0x8 -> throw IOException("closed by client")
                    0x9 -> frame(0xA, payload)
                }
            }
        }

        fun text(value: String) = frame(0x1, value.toByteArray())
        fun binary(bytes: ByteArray) = frame(0x2, bytes)
        fun close(status: Int, reason: String) = frame(0x8, byteArrayOf((status shr 8).toByte(), status.toByte()) + reason.toByteArray())

        private fun frame(opcode: Int, payload: ByteArray) {
            val head = when {
                payload.size < 126 -> byteArrayOf((0x80 or opcode).toByte(), payload.size.toByte())
                payload.size < 65_536 -> byteArrayOf((0x80 or opcode).toByte(), 126, (payload.size shr 8).toByte(), payload.size.toByte())
                else -> byteArrayOf((0x80 or opcode).toByte(), 127) + ByteBuffer.allocate(8).putLong(payload.size.toLong()).array()
            }
            write(head + payload)
        }

        private fun write(bytes: ByteArray) = synchronized(output) { output.write(bytes); output.flush() }
    }

    /**
     * Makes a self-signed certificate for [ip] with the JDK's keytool, writes the trust store if [trust], returns it with its DER.
     * The relay's keys are kept beside the trust store and reused, as a JVM reads its default trust store only once.
     */
    private fun certificate(ip: String, trust: Boolean = true): Pair<SSLContext, ByteArray> {
        val keys = if (trust) File("$trustStore.keys") else File(directory, "$ip.p12")
        val fresh = !keys.exists()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        if (fresh) ProcessBuilder(keytool, "-genkeypair", "-keystore", keys.path, "-storetype", "PKCS12",
            "-storepass", "changeit", "-keypass", "changeit", "-alias", "relay", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=$ip", "-ext", "SAN=ip:$ip", "-validity", "30").redirectErrorStream(true).start()
            .let { process -> check(process.waitFor() == 0) { process.inputStream.readBytes().decodeToString() } }
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "changeit".toCharArray()) } }
        if (trust && fresh) KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("talvivel-relay", store.getCertificate("relay"))
            trustStore.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        val managers = KeyManagerFactory.getInstance("SunX509").apply { init(store, "changeit".toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) } to store.getCertificate("relay").encoded
    }

    private fun http(output: OutputStream, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        output.write(("HTTP/1.1 $status Stand-in\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\n" +
            "Connection: close\r\n\r\n").toByteArray() + bytes)
        output.flush()
    }

    private fun line(input: DataInputStream): String {
        val text = ByteArrayOutputStream()
        while (true) {
            val next = input.readUnsignedByte()
            if (next == '\n'.code) return text.toString("ISO-8859-1").trimEnd('\r')
            text.write(next)
        }
    }

    private fun token() = b64u(ByteArray(32).also(random::nextBytes))

    companion object {
        /** Points this JVM's default trust store at a file the stand-ins write, once: the JVM reads it only once. */
        fun trustFromThisJvm() {
            if (System.getProperty("javax.net.ssl.trustStore") != null) return
            System.setProperty("javax.net.ssl.trustStore", File.createTempFile("relay-trust", ".p12").path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        }

        private val ED25519_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)

        private fun failure(status: Int, code: String) = TalvivelException(code, code).withHttpStatus(status)

        private fun b64u(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
        private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
        private fun daemon(name: String, run: () -> Unit) = Thread(run, "relay stand-in $name").apply { isDaemon = true; start() }
    }
}

/**
 * Manual try: serves a simulated computer until stopped; prints the link, a pair code and the relay URL.
 * Arguments: the relay port, then a LAN address to announce (its endpoint's port is served on 127.0.0.1).
 */
fun main(args: Array<String>) {
    val relay = RelayStandIn(MockTransport(AccessLevel.CHAT, "Hello from Talvivel!", emptyMap(), null, false, null),
        args.firstOrNull()?.toInt() ?: 0, args.getOrNull(1))
    println("relay:      ${relay.relayUrl}\ntrust store: ${relay.trustStore} (password changeit)")
    relay.lanEndpoint?.let { println("LAN:        $it (served on 127.0.0.1:${it.substringAfterLast(':')})") }
    println("invitation: ${relay.invitation()}\npair code:  ${relay.newPairCode()}")
    Thread.currentThread().join()
}
