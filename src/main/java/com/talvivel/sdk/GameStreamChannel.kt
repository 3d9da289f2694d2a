/*
 * Wraps a connected socket as an authenticated game channel. open sends a magic and a client
 * nonce, checks the host's magic, and passes both nonces and the host proof to TalvivelProto,
 * which returns a native handle. readPacket and sendControl then pass every packet through that
 * handle, and any failure in them closes the socket and the handle together.
 */
package com.talvivel.sdk

import com.talvivel.proto.TalvivelProto
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.net.Socket
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min

/**
 * A game video/input channel that has proven both sides know the pairing key.
 */
class GameStreamChannel private constructor(
    private val socket: Socket,
    private val input: DataInputStream,
    handle: Long,
) : Closeable {
    /**
     * Zero means closed. close swaps it to zero atomically, so guarded rejects later calls and
     * closeGame runs at most once per handle.
     */
    private val nativeHandle = AtomicLong(handle)
    private val output = socket.getOutputStream()

    /** Holds the packet opened by [readPacket]; the buffer is reused while it is large enough. */
    var payload = ByteArray(262_160)
        private set

    /** Opened length of [payload]. */
    var packetSize = 0
        private set

    /**
     * Reads and opens the next packet and returns its type (1 to 3).
     *
     * Copy the payload before calling again. The next read overwrites it.
     */
    @Throws(IOException::class)
    fun readPacket(): Int = guarded {
        packetSize = 0
        val tag = input.readUnsignedByte()
        // The header is one tag byte followed by a big-endian four-byte length of the sealed
        // bytes; sizes below TAG or above MAX_SEALED are refused before anything is allocated.
        val size = input.readInt()
        if (tag !in 1..3 || size !in TAG..MAX_SEALED) throw IOException("Invalid game packet header.")
        // The buffer grows with 32 KiB headroom, capped at MAX_SEALED: a 300000-byte packet
        // replaces the 262160-byte buffer with one of 332768 bytes, and smaller packets reuse the
        // current buffer.
        if (payload.size < size) payload = ByteArray(min(MAX_SEALED, size + 32_768))
        input.readFully(payload, 0, size)
        // packetSize is reset to zero before the read, so a failed read leaves no stale length
        // behind, and the returned length, not size, bounds the usable bytes of payload.
        packetSize = TalvivelProto.openGamePacket(nativeHandle.get(), tag, payload, size)
        tag
    }

    /** Seals and sends a JSON control message. */
    @Synchronized
    @Throws(IOException::class)
    fun sendControl(json: ByteArray) {
        // Synchronized, so concurrent senders cannot interleave their sealed messages on the
        // socket.
        guarded { output.write(TalvivelProto.sealGameControl(nativeHandle.get(), json)) }
    }

    /**
     * A closed channel fails at once, and any failure closes the channel before propagating, with
     * non-IO exceptions wrapped as an authentication failure.
     */
    private inline fun <T> guarded(block: () -> T): T = try {
        if (nativeHandle.get() == 0L) throw IOException("Game channel closed.")
        block()
    } catch (failure: IOException) {
        close(); throw failure
    } catch (failure: Exception) {
        close(); throw IOException("Game channel authentication failed.", failure)
    }

    override fun close() {
        val handle = nativeHandle.getAndSet(0L)
        if (handle == 0L) return
        try { socket.close() } catch (_: IOException) {}
        TalvivelProto.closeGame(handle)
    }

    companion object {
        private val MAGIC = "NCST2".toByteArray(Charsets.US_ASCII)
        private val random = SecureRandom()

        /** Smallest accepted sealed packet size. */
        const val TAG = 16

        /** Largest accepted sealed packet size. */
        const val MAX_SEALED = 4 * 1024 * 1024 + TAG

        /** Runs the channel handshake on a connected socket; [key] is zeroed afterwards. */
        fun open(socket: Socket, sessionId: String, key: ByteArray): GameStreamChannel {
            var handle = 0L
            try {
                socket.tcpNoDelay = true
                val oldTimeout = socket.soTimeout
                // Handshake reads time out after 3.5 seconds, and the caller's timeout is restored
                // only on success.
                socket.soTimeout = 3_500
                val output = socket.getOutputStream()
                val input = DataInputStream(BufferedInputStream(socket.getInputStream(), 262_144))
                val clientNonce = ByteArray(32).also(random::nextBytes)
                output.write(MAGIC + clientNonce)
                val version = ByteArray(MAGIC.size)
                input.readFully(version)
                if (!version.contentEquals(MAGIC)) throw IOException("Invalid game channel version.")
                val hostNonce = ByteArray(32); input.readFully(hostNonce)
                // The host sends its own 32-byte nonce and a 21-byte proof, which go with key and
                // sessionId to authenticateGame.
                val hostProof = ByteArray(21); input.readFully(hostProof)
                val proof = TalvivelProto.authenticateGame(
                    key, sessionId, clientNonce, hostNonce, hostProof,
                )
                // The first 8 bytes carry the native handle; the rest is sent back to the host.
                handle = ByteBuffer.wrap(proof).long
                output.write(proof, 8, proof.size - 8)
                socket.soTimeout = oldTimeout
                return GameStreamChannel(socket, input, handle)
            } catch (failure: Throwable) {
                // A handle obtained before the failure is freed here, because no channel will own
                // it.
                if (handle != 0L) TalvivelProto.closeGame(handle)
                try { socket.close() } catch (_: IOException) {}
                // IO errors and JVM Errors pass through unchanged, and anything else becomes an
                // IOException.
                if (failure is IOException || failure is Error) throw failure
                throw IOException("Could not verify the game host.", failure)
            } finally {
                // Runs on success and on failure, so the caller's key array is zeroed in both
                // cases.
                key.fill(0)
            }
        }
    }
}
