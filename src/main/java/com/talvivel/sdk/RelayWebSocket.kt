/*
 * A WebSocket client (RFC 6455) over one TLS socket, as RelayV2Transport uses it: open sends the
 * upgrade request with the given headers and checks the accept key, read returns whole text or
 * binary messages and answers pings, send writes masked binary frames, and a close frame from the
 * relay ends reading with RelayClose carrying its status and reason.
 */
package com.talvivel.sdk

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Owns the socket from open onward; close shuts it, and frames written from several threads are
 * serialized on the output stream.
 */
internal class RelayWebSocket private constructor(
    private val socket: SSLSocket,
    private val timeoutMs: Int,
) : AutoCloseable {
    /**
     * binary tells whether the message's first frame was binary (opcode 2) rather than text; bytes
     * is the joined payload of all its frames.
     */
    class Message(val binary: Boolean, val bytes: ByteArray)

    /**
     * Buffered so line() can read the handshake one byte at a time cheaply; the same stream then
     * carries every frame, so bytes buffered past the headers are not lost.
     */
    private val input = DataInputStream(BufferedInputStream(socket.inputStream))
    private val output: OutputStream = socket.outputStream

    /** Runs the block with the open timeout as a hard limit; the socket closes if it stalls. */
    fun <T> duringHandshake(block: () -> T): T = RelayIo.within(socket, timeoutMs, block)

    /**
     * Sets the socket read timeout; a read that gets nothing in that time then fails with the
     * socket's timeout exception.
     */
    fun readTimeout(ms: Int) { socket.soTimeout = ms }

    /** Returns the next data message; pings are answered and pongs skipped on the way. */
    fun read(): Message {
        // Collects fragments until a frame with the FIN bit (0x80 of the first byte) completes the
        // message.
        val message = ByteArrayOutputStream()
        // Null until the first data frame; then it holds that frame's type for the continuations
        // that follow.
        var binary: Boolean? = null
        while (true) {
            val head = input.readUnsignedByte()
            val opcode = head and 0x0F
            val second = input.readUnsignedByte()
            // Frames from the server must be unmasked, so a set mask bit ends reading.
            if (second and 0x80 != 0) throw IOException("Masked frame from server")
            // A 7-bit length of 126 means a 16-bit length follows and 127 a 64-bit one; for
            // example 0x7E then 0x01 0x00 gives 256.
            val length = when (val short = second and 0x7F) {
                126 -> input.readUnsignedShort().toLong()
                127 -> input.readLong()
                else -> short.toLong()
            }
            // A negative 64-bit length or a message that would grow past 16 MiB is refused before
            // allocating, which also keeps length within Int range for toInt.
            if (length < 0 || message.size() + length > MAX_MESSAGE) throw IOException("Frame too large")
            val payload = ByteArray(length.toInt()).also(input::readFully)
            when (opcode) {
                0x8 -> {
                    // Status is the first two payload bytes big-endian, so 0x03 0xE8 gives 1000; a
                    // close with no body reports 1005.
                    val status = if (payload.size >= 2) ((payload[0].toInt() and 0xFF) shl 8) or (payload[1].toInt() and 0xFF) else 1005
                    val reason = if (payload.size > 2) String(payload, 2, payload.size - 2) else null
                    // Echoes only the status back as the closing reply; a write failure is ignored
                    // because RelayClose is thrown either way.
                    try { frame(0x8, payload.copyOf(minOf(payload.size, 2))) } catch (_: IOException) {}
                    throw RelayClose(status, reason)
                }
                // A ping is answered with a pong carrying the same payload, and reading goes on.
                0x9 -> frame(0xA, payload)
                0xA -> Unit
                0x0, 0x1, 0x2 -> {
                    // A continuation (opcode 0) is valid only inside a started message, and a new
                    // text or binary frame only when none is in progress.
                    if ((opcode == 0) != (binary != null)) throw IOException("Unexpected continuation")
                    if (binary == null) binary = opcode == 0x2
                    message.write(payload)
                    if (head and 0x80 != 0) return Message(binary, message.toByteArray())
                }
                else -> throw IOException("Unknown opcode $opcode")
            }
        }
    }

    /**
     * Each call sends one unfragmented binary frame.
     */
    fun send(bytes: ByteArray) = frame(0x2, bytes)

    fun ping() = frame(0x9, ByteArray(0))

    /** Sends a normal close (1000) so the relay ends the session instead of holding it. */
    fun goodbye() = frame(0x8, byteArrayOf(0x03, 0xE8.toByte()))

    /**
     * Client frames must be masked: each frame gets a fresh 4-byte key, and payload byte i is
     * XORed with key byte i mod 4.
     */
    private fun frame(opcode: Int, payload: ByteArray) {
        val mask = ByteArray(4).also(random::nextBytes)
        val out = ByteArrayOutputStream(payload.size + 14)
        out.write(0x80 or opcode)
        when {
            // Length encoding mirrors read: under 126 fits the second byte, under 65536 takes two
            // more bytes, larger takes eight; 300 becomes 0xFE 0x01 0x2C.
            payload.size < 126 -> out.write(0x80 or payload.size)
            payload.size < 65_536 -> { out.write(0x80 or 126); out.write(payload.size shr 8); out.write(payload.size and 0xFF) }
            else -> { out.write(0x80 or 127); for (shift in 56 downTo 0 step 8) out.write((payload.size.toLong() shr shift).toInt() and 0xFF) }
        }
        out.write(mask)
        out.write(ByteArray(payload.size) { (payload[it].toInt() xor mask[it % 4].toInt()).toByte() })
        // The whole frame is built first and written under a lock on the output stream, so pings,
        // sends and close replies from different threads never interleave.
        synchronized(output) { output.write(out.toByteArray()); output.flush() }
    }

    override fun close() {
        try { socket.close() } catch (_: IOException) {}
    }

    companion object {
        private const val MAX_MESSAGE = 16L * 1024 * 1024
        /**
         * Fixed value from RFC 6455 appended to the key before hashing for the accept check.
         */
        private const val GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
        private val random = SecureRandom()

        /**
         * Connects to the URI (or takes the socket localDial makes), sends the upgrade request and
         * returns once the relay has switched protocols.
         */
        fun open(
            uri: URI,
            headers: Map<String, String>,
            timeoutMs: Int,
            localDial: ((Int) -> SSLSocket)?,
        ): RelayWebSocket {
            // A URI without an explicit port uses 443, the TLS default.
            val port = if (uri.port == -1) 443 else uri.port
            // When localDial is given it supplies an already connected socket; otherwise a default
            // TLS socket gets HTTPS host-name checking turned on before it connects.
            val socket = localDial?.invoke(timeoutMs) ?: (SSLSocketFactory.getDefault().createSocket() as SSLSocket).apply {
                sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                connect(InetSocketAddress(uri.host, port), timeoutMs)
            }
            try {
                // The open timeout also bounds each read of the handshake response.
                socket.soTimeout = timeoutMs
                // A random 16-byte key, Base64 encoded, that the relay must hash back in
                // Sec-WebSocket-Accept.
                val key = Base64.getEncoder().encodeToString(ByteArray(16).also(random::nextBytes))
                // The request line keeps the raw path and query, with / for an empty path; Host
                // carries the port only when the URI named one.
                val request = StringBuilder()
                    .append("GET ").append(uri.rawPath.ifEmpty { "/" }).append(uri.rawQuery?.let { "?$it" } ?: "").append(" HTTP/1.1\r\n")
                    .append("Host: ").append(uri.host).append(if (uri.port == -1) "" else ":$port").append("\r\n")
                    .append("Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13\r\n")
                    .append("Sec-WebSocket-Key: ").append(key).append("\r\n")
                // Caller headers follow the fixed ones as given, and the extra CRLF appended below
                // ends the request.
                headers.forEach { (name, value) -> request.append(name).append(": ").append(value).append("\r\n") }
                socket.outputStream.write(request.append("\r\n").toString().toByteArray())
                socket.outputStream.flush()
                // The wrapper is made before the response is read so line() and later frames share
                // one buffered input.
                val opened = RelayWebSocket(socket, timeoutMs)
                val status = opened.line()
                // Header lines are read up to the blank line and keyed by lowercase name; a
                // repeated name keeps its last value.
                val fields = generateSequence { opened.line().takeIf(String::isNotEmpty) }
                    .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
                // The expected accept value is Base64 of SHA-1 over the key followed by GUID.
                val expected = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest((key + GUID).toByteArray()),
                )
                // Both the status code 101 and a matching accept value are required; anything else
                // counts as a refused upgrade.
                if (status.split(' ').getOrNull(1) != "101" || fields["sec-websocket-accept"] != expected) {
                    throw IOException("Relay refused the WebSocket upgrade: $status")
                }
                return opened
            } catch (error: Exception) {
                // On any failure the socket, including one from localDial, is closed before the
                // error is rethrown, so a failed open leaves no socket behind.
                socket.close()
                throw error
            }
        }
    }

    private fun line(): String {
        val text = ByteArrayOutputStream()
        while (true) {
            val next = input.readUnsignedByte()
            // A line ends at LF with a trailing CR dropped, decoded as ISO-8859-1 so each byte
            // maps to one char.
            if (next == '\n'.code) return text.toString(Charsets.ISO_8859_1.name()).trimEnd('\r')
            // Caps a single line at about 8 KiB, so a relay that never sends a newline cannot grow
            // the buffer without bound.
            if (text.size() > 8_192) throw IOException("Header line too long")
            text.write(next)
        }
    }
}
