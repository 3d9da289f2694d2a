/*
 * Holds a game stream's parameters and its decoded stream key, giving each opened channel a copy
 * of the key until close wipes it. Construction throws IllegalArgumentException when the key,
 * session id or port (1..65535) fails its check.
 */
package com.talvivel.sdk

import java.io.Closeable
import java.io.IOException
import java.net.Socket
import java.util.Base64

class GameStreamSession internal constructor(
    val sessionId: String,
    val port: Int,
    streamKey: String,
    val hosts: List<String>,
    val width: Int,
    val height: Int,
    val fps: Int,
    val codec: String,
    val audioSampleRate: Int,
    val audioChannels: Int,
) : Closeable {
    /**
     * The `also` block runs the checks before decoding, so an invalid session never reaches the
     * Base64 decoder.
     */
    private var key: ByteArray? = Base64.getUrlDecoder().decode(streamKey.also {
        require(isV2Key(it) && validStreamId(sessionId) && port in 1..65_535) { "Invalid game session." }
    })

    @Throws(IOException::class)
    fun openChannel(socket: Socket): GameStreamChannel =
        GameStreamChannel.open(socket, sessionId, synchronized(this) {
            // The copy keeps a later close, which zeroes this array, from touching keys already
            // handed to channels.
            key?.copyOf()
        } ?: run {
            // The caller's socket is closed here, so it is not left open when no key remains.
            socket.close()
            throw IOException("Game session is closed.")
        })

    @Synchronized
    override fun close() {
        key?.fill(0)
        key = null
    }
}
