/*
 * Wraps the native talvivel_proto library through JNI and turns its packed byte-array results into
 * Kotlin data classes. Each packed result is one ByteArray: fixed-width big-endian fields come
 * first, then a variable-length tail, and the Kotlin helpers slice those fixed offsets into named
 * fields. Handshake and transport calls share an opaque Long handle. It comes from
 * clientHandshakeInit or serverHandshakeAccept, is passed to the finish, seal, open and
 * session-query calls, and is released by closeSession. Game-media calls take their own handle,
 * which closeGame releases.
 */
package com.talvivel.proto

import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Thin Kotlin facade over the native `talvivel_proto` library (via JNI).
 *
 * The `external fun`s mirror the library's `Java_com_talvivel_proto_*`
 * exports; the non-native helpers unpack their packed byte-array results
 * into named types.
 */
object TalvivelProto {
    /**
     * Runs once, the first time the object is accessed, so the native library is loaded before any
     * external fun can be called. If the library cannot be found, loadLibrary throws
     * UnsatisfiedLinkError and the object fails to initialise.
     */
    init {
        System.loadLibrary("talvivel_proto")
    }

    /**
     * FLAG_HANDSHAKE is 0, so it marks the absence of the other bits rather than a bit of its own.
     * The values 1, 2 and 4 are distinct bits and can be combined.
     */
    const val FLAG_HANDSHAKE = 0
    const val FLAG_DATA = 1
    const val FLAG_EPHEMERAL = 2
    const val FLAG_ACK = 4

    /**
     * Request kinds sit at 16–18, response and stream kinds at 32–36, and control kinds at 48–49.
     * parseMuxFrame masks msgType to 0..255, so these values compare directly with
     * DecodedMuxFrame.msgType.
     */
    const val MSG_REQ_HEAD = 16
    const val MSG_REQ_BODY = 17
    const val MSG_REQ_CANCEL = 18
    const val MSG_RESP_HEAD = 32
    const val MSG_RESP_BODY = 33
    const val MSG_STREAM_START = 34
    const val MSG_STREAM_DELTA = 35
    const val MSG_STREAM_END = 36
    const val MSG_ROUTE_HINT = 48
    const val MSG_PAIRING_REVOKED = 49

    /**
     * These reuse the values 1 and 2, which FLAG_DATA and FLAG_EPHEMERAL also have, so which set a
     * value belongs to depends on the field it came from.
     */
    const val FLAG_WANT_STREAM = 1
    const val FLAG_END_OF_BODY = 2

    /**
     * Length of Identity.secretKey. newIdentity expects the native generator to return these 64
     * bytes followed by the 32-byte public key, 96 bytes in all.
     */
    const val IDENTITY_SECRET_BYTES = 64

    /**
     * An Ed25519 bridge identity.
     *
     * [equals] compares `secretKey` with [MessageDigest.isEqual] rather than
     * `contentEquals`, so the comparison time doesn't reveal how many leading
     * bytes matched.
     */
    data class Identity(val secretKey: ByteArray, val publicKey: ByteArray) {
        /**
         * Any key of the wrong length makes construction throw IllegalArgumentException, so every
         * Identity holds exactly 64 and 32 bytes.
         */
        init {
            require(secretKey.size == IDENTITY_SECRET_BYTES && publicKey.size == 32)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Identity) return false
            return MessageDigest.isEqual(secretKey, other.secretKey) &&
                publicKey.contentEquals(other.publicKey)
        }

        /**
         * Hashes both arrays by content, consistent with equals, which also compares contents, so
         * equal identities land in the same hash bucket.
         */
        override fun hashCode(): Int = 31 * secretKey.contentHashCode() + publicKey.contentHashCode()

        // Omit secretKey deliberately so it never lands in logs/crash reports.
        override fun toString(): String = "Identity(publicKey=${publicKey.size}B, secretKey=<redacted>)"
    }

    /**
     * Splits the native result into an Identity: bytes 0..63 become the secret key and bytes
     * 64..95 the public key. copyOfRange gives the Identity its own arrays, so zeroing raw in
     * finally wipes this buffer's copy of the secret without touching the returned keys.
     */
    fun newIdentity(): Identity {
        val raw = generateSigningIdentity()
        try {
            // A result of any length other than 96 throws IllegalStateException before slicing,
            // and the finally block still zeroes it.
            check(raw.size == IDENTITY_SECRET_BYTES + 32)
            return Identity(
                secretKey = raw.copyOfRange(0, IDENTITY_SECRET_BYTES),
                publicKey = raw.copyOfRange(IDENTITY_SECRET_BYTES, raw.size),
            )
        } finally {
            raw.fill(0)
        }
    }

    /** Handshake handle + the client hello to transmit next. */
    data class ClientInitResult(val handle: Long, val clientHello: ByteArray)

    /** Server-side counterpart, including the peer's device public key. */
    data class ServerAcceptResult(
        val handle: Long,
        val peerDevicePublicKey: ByteArray,
        val serverHello: ByteArray,
    )

    /**
     * Filled by parseClientFrame: flags is in 0..255, seq is signed, and payload is everything
     * after the 9-byte header.
     */
    data class DecodedClientFrame(val flags: Int, val seq: Long, val payload: ByteArray)

    /**
     * Filled by parseMuxFrame: msgType is in 0..255, requestId is a signed 32-bit value, meta is
     * in 0..65535, and body is everything after byte 7.
     */
    data class DecodedMuxFrame(
        val msgType: Int,
        val requestId: Int,
        val meta: Int,
        val body: ByteArray,
    )

    // ── identity & MAU ─────────────────────────────────────────────────

    @JvmStatic
    private external fun generateSigningIdentity(): ByteArray

    @JvmStatic
    external fun publicKeyFromSecret(secretKey: ByteArray): ByteArray

    @JvmStatic
    external fun bridgeIdFromPublicKey(publicKey: ByteArray): String

    @JvmStatic
    external fun deviceMauHash(appId: String, deviceKey: ByteArray): String

    @JvmStatic
    external fun signBridgeAuth(bridgeId: String, timestampSec: Long, secretKey: ByteArray): String

    // ── handshake ──────────────────────────────────────────────────────

    /** Client first leg: the 8-byte handle followed by the client hello, packed into one array. */
    @JvmStatic
    external fun clientHandshakeInit(deviceSecret: ByteArray): ByteArray

    /**
     * Client first leg: returns the opaque handle + the client hello to send.
     *
     * The 8-byte big-endian handle and the variable-length hello come packed
     * into one ByteArray from [clientHandshakeInit]; unpack it here into a
     * named [ClientInitResult].
     */
    fun startClientHandshake(deviceSecret: ByteArray): ClientInitResult {
        // The handle is the first 8 bytes, read big-endian (ByteBuffer's default order). For
        // example, bytes 00 00 00 00 00 00 01 02 give handle 258. ByteBuffer.wrap throws
        // IndexOutOfBoundsException if the result is shorter than 8 bytes.
        val raw = clientHandshakeInit(deviceSecret)
        val handle = ByteBuffer.wrap(raw, 0, 8).long
        // Everything from byte 8 onward is the hello, so a 40-byte result yields a 32-byte
        // clientHello.
        return ClientInitResult(handle = handle, clientHello = raw.copyOfRange(8, raw.size))
    }

    /**
     * Client finish leg, checked against [expectedBridgePub], the bridge
     * public key expected on the other side.
     */
    @JvmStatic
    external fun clientHandshakeFinish(
        handle: Long,
        serverHello: ByteArray,
        expectedBridgePub: ByteArray,
    ): ByteArray

    /**
     * Unpacks the 8-byte big-endian session handle, the 32-byte peer device
     * public key and the variable-length server hello, packed into one
     * ByteArray by [serverHandshakeAccept], into a named [ServerAcceptResult].
     */
    fun acceptServerHandshake(clientHello: ByteArray, bridgeSecret: ByteArray): ServerAcceptResult {
        val raw = serverHandshakeAccept(clientHello, bridgeSecret)
        val handle = ByteBuffer.wrap(raw, 0, 8).long
        // Bytes 8..39 are exactly 32 bytes, the peer key length. With a 45-byte result, for
        // instance, the server hello is the remaining 5 bytes.
        val peerPub = raw.copyOfRange(8, 40)
        val serverHello = raw.copyOfRange(40, raw.size)
        return ServerAcceptResult(handle, peerPub, serverHello)
    }

    /** Validates the client finish. */
    @JvmStatic
    external fun serverHandshakeFinalize(handle: Long, clientFinish: ByteArray): ByteArray

    @JvmStatic
    external fun serverHandshakeAccept(clientHello: ByteArray, bridgeSecret: ByteArray): ByteArray

    // ── Encrypted transport ────────────────────────────────────────────

    @JvmStatic
    external fun sealPayload(handle: Long, flags: Int, seq: Long, plaintext: ByteArray): ByteArray

    /** Null when the frame fails to authenticate. */
    @JvmStatic
    external fun openPayload(handle: Long, flags: Int, seq: Long, payload: ByteArray): ByteArray?

    /** Short authentication string of the session, for humans to compare on both devices. */
    @JvmStatic
    external fun sessionSas(handle: Long): String

    /** The remote identity key this session completed its handshake with. */
    @JvmStatic
    external fun peerIdentityPin(handle: Long): ByteArray

    /** The handshake transcript hash of the session. */
    @JvmStatic
    external fun sessionTranscript(handle: Long): ByteArray

    /** Releases the session handle. */
    @JvmStatic
    external fun closeSession(handle: Long)

    // ── pairing helpers ────────────────────────────────────────────────

    /** Hash of a pairing code. */
    @JvmStatic
    external fun pairCodeHash(code: String): String

    // ── Transport frames ───────────────────────────────────────────────

    @JvmStatic
    external fun encodeClientFrame(flags: Int, seq: Long, payload: ByteArray): ByteArray

    /**
     * Decodes a client frame into the 1-byte flags + 8-byte big-endian seq +
     * the variable-length payload, packed into one ByteArray. See
     * [parseClientFrame] for the variant with named fields.
     */
    @JvmStatic
    external fun decodeClientFrame(raw: ByteArray): ByteArray

    @JvmStatic
    external fun encodeMuxFrame(msgType: Int, requestId: Int, meta: Int, body: ByteArray): ByteArray

    /**
     * Decodes a mux frame into its 1-byte msg_type + 4-byte big-endian
     * requestId + 2-byte big-endian meta + the variable-length body, packed
     * into one ByteArray. See [parseMuxFrame] for the variant with named
     * fields.
     */
    @JvmStatic
    external fun decodeMuxFrame(raw: ByteArray): ByteArray

    // ── Game-media ciphers ─────────────────────────────────────────────

    /**
     * Authenticates a game session from the shared [root]. [clientNonce] and
     * [serverNonce] are the nonces from the auth exchange, [proof] the one
     * the bridge sent, [sessionId] the session's id.
     */
    @JvmStatic
    external fun authenticateGame(
        root: ByteArray,
        sessionId: String,
        clientNonce: ByteArray,
        serverNonce: ByteArray,
        proof: ByteArray,
    ): ByteArray

    /** Seals [body] into an encrypted control record. */
    @JvmStatic
    external fun sealGameControl(handle: Long, body: ByteArray): ByteArray

    /**
     * Decrypts a received game packet of the given `type` in place in
     * [buffer] and returns the resulting length.
     */
    @JvmStatic
    external fun openGamePacket(handle: Long, type: Int, buffer: ByteArray, size: Int): Int

    /** Releases the game cipher handle. */
    @JvmStatic
    external fun closeGame(handle: Long)

    /** Parses [decodeClientFrame]'s packed return into named fields. */
    fun parseClientFrame(raw: ByteArray): DecodedClientFrame {
        // Packed layout: 1 flags byte, then 8 seq bytes, then the payload starting at index 9. A
        // decoded array of exactly 9 bytes gives an empty payload.
        val decoded = decodeClientFrame(raw)
        // flags-1 byte, unsigned 0..255 — masked to defeat Java's signed byte.
        val flags = decoded[0].toInt() and 0xFF
        // seq is read as a signed Long, so a first byte of 0x80 or higher produces a negative
        // value.
        val seq = ByteBuffer.wrap(decoded, 1, 8).long
        // copyOfRange gives the frame its own payload array, separate from the decoded buffer.
        return DecodedClientFrame(flags = flags, seq = seq, payload = decoded.copyOfRange(9, decoded.size))
    }

    /**
     * Parses [decodeMuxFrame]'s packed return into named fields. `msgType`
     * and `meta` are masked to unsigned (Java bytes and shorts are signed),
     * and `requestId` is the full 32-bit value as read by `getInt`.
     */
    fun parseMuxFrame(raw: ByteArray): DecodedMuxFrame {
        // Packed layout: byte 0 is the type, bytes 1..4 the requestId, bytes 5..6 the meta, and
        // byte 7 onward the body.
        val decoded = decodeMuxFrame(raw)
        // For example, a type byte of 0xA0 reads as -96, and masking with 0xFF gives 160.
        val msgType = decoded[0].toInt() and 0xFF
        // requestId is not masked, so bytes FF FF FF FF read as -1.
        val requestId = ByteBuffer.wrap(decoded, 1, 4).int
        // For example, meta bytes FF FE read as the short -2, and masking with 0xFFFF gives 65534.
        val meta = ByteBuffer.wrap(decoded, 5, 2).short.toInt() and 0xFFFF
        // The body starts right after the 7-byte header, so a decoded array of 7 bytes gives an
        // empty body.
        return DecodedMuxFrame(
            msgType = msgType,
            requestId = requestId,
            meta = meta,
            body = decoded.copyOfRange(7, decoded.size),
        )
    }
}
