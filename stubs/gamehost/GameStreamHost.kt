/*
 * Stand-in for the computer's game-stream host, written for tests and local tries. It mirrors, from
 * the host side and with the JDK only, the construction of the stand-in native library in
 * stubs/talvivel_proto (see the comment at the top of talvivel_proto.c):
 *   PRK = HMAC-SHA256(clientNonce || hostNonce, key); k_x = HMAC(PRK, "talvivel-game-v1 x\0" || sessionId || 0x01)
 *   proofs are the first 21 bytes of HMAC(k_auth, "host\0" | "client\0" || clientNonce || hostNonce);
 *   records are ChaCha20-Poly1305 with nonce 0^4 || be64 counter and AAD "NCST2" || tag || be64 counter.
 */
package com.talvivel.stubs

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Loopback host for one GameStreamChannel: accepts one connection on 127.0.0.1:[port]. */
class GameStreamHost(key: ByteArray, private val sessionId: String) : Closeable {
    private val root = key.copyOf()
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    val port: Int = server.localPort

    private class Link(val socket: Socket, val input: DataInputStream, val output: DataOutputStream,
                       val hostKey: ByteArray, val clientKey: ByteArray)
    private val link = CompletableFuture<Link>()
    private var sent = 0L
    private var received = 0L

    init {
        Thread({
            try { accept().let { if (!link.complete(it)) it.socket.close() } } catch (failure: Throwable) { link.completeExceptionally(failure) }
        }, "game-stream-host").apply { isDaemon = true }.start()
    }

    /** Host half of the handshake: magic + host nonce + host proof out, client proof in. */
    private fun accept(): Link {
        val socket = server.accept()
        try {
            socket.soTimeout = 10_000
            val input = DataInputStream(socket.getInputStream())
            val output = DataOutputStream(socket.getOutputStream())
            val hello = ByteArray(5 + 32).also(input::readFully)
            if (!hello.copyOfRange(0, 5).contentEquals(MAGIC)) throw IOException("Bad game magic.")
            val nonces = hello.copyOfRange(5, 37) + ByteArray(32).also(SecureRandom()::nextBytes)
            val prk = hmac(nonces, root)
            fun expand(label: String) = hmac(prk, label(label), sessionId.toByteArray(Charsets.UTF_8), byteArrayOf(1))
            val auth = expand("talvivel-game-v1 auth")
            output.write(MAGIC + nonces.copyOfRange(32, 64) + hmac(auth, label("host"), nonces).copyOf(21))
            output.flush()
            val proof = ByteArray(21).also(input::readFully)
            if (!MessageDigest.isEqual(proof, hmac(auth, label("client"), nonces).copyOf(21))) {
                throw IOException("Client proof is invalid.")
            }
            socket.soTimeout = 0
            return Link(socket, input, output, expand("talvivel-game-v1 host"), expand("talvivel-game-v1 client"))
        } catch (failure: Throwable) {
            socket.close(); throw failure
        }
    }

    /** Waits for the handshake; throws IOException if it failed or did not happen in time. */
    private fun connected(timeoutMs: Long = 10_000): Link = try {
        link.get(timeoutMs, TimeUnit.MILLISECONDS)
    } catch (failure: ExecutionException) {
        throw IOException("Game host handshake failed.", failure.cause)
    } catch (failure: Exception) {
        throw IOException("Game host handshake did not complete.", failure)
    }

    /**
     * Writes one packet: tag byte, 4-byte big-endian sealed length, sealed bytes. With [tamper] one
     * bit of the sealed bytes is flipped, so the client must refuse the packet.
     */
    @Synchronized
    fun sendPacket(type: Int, plain: ByteArray, tamper: Boolean = false) {
        require(type in 1..3)
        val link = connected()
        val sealed = aead(Cipher.ENCRYPT_MODE, link.hostKey, type, sent++, plain)
        if (tamper) sealed[0] = (sealed[0].toInt() xor 1).toByte()
        link.output.writeByte(type); link.output.writeInt(sealed.size); link.output.write(sealed)
        link.output.flush()
    }

    /** Reads one sealed control record (4-byte length + sealed bytes) and returns its plaintext. */
    fun readControl(): ByteArray {
        val link = connected()
        synchronized(link) {
            val size = link.input.readInt()
            if (size !in 16..MAX_CONTROL + 16) throw IOException("Bad control record length.")
            val sealed = ByteArray(size).also(link.input::readFully)
            return aead(Cipher.DECRYPT_MODE, link.clientKey, 0, received++, sealed)
        }
    }

    override fun close() {
        root.fill(0)
        server.close()
        if (!link.completeExceptionally(IOException("Game host closed.")) && !link.isCompletedExceptionally) {
            link.join().socket.close()
        }
    }

    private companion object {
        val MAGIC = "NCST2".toByteArray(Charsets.US_ASCII)
        const val MAX_CONTROL = 16 shl 20

        fun label(text: String) = text.toByteArray(Charsets.US_ASCII) + 0.toByte()

        fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(key, "HmacSHA256")); parts.forEach(::update); doFinal()
            }

        fun aead(mode: Int, key: ByteArray, tag: Int, counter: Long, data: ByteArray): ByteArray =
            Cipher.getInstance("ChaCha20-Poly1305").run {
                val nonce = ByteBuffer.allocate(12).putLong(4, counter).array()
                init(mode, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce))
                updateAAD(MAGIC + tag.toByte() + ByteBuffer.allocate(8).putLong(counter).array())
                doFinal(data)
            }
    }
}
