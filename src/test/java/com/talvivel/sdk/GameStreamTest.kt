package com.talvivel.sdk

import com.talvivel.stubs.GameStreamHost
import java.io.IOException
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameStreamTest {
    /** The computer's side of the link: records each request and answers it through [answer]. */
    private class Bridge(val answer: (String, JSONObject) -> JSONObject) : TalvivelTransport {
        val calls = mutableListOf<Pair<String, JSONObject>>()
        override val connectionState = ConnectionState.CONNECTED_LAN
        override fun observeConnection(listener: ConnectionStateListener) = AutoCloseable {}
        override fun requestJson(path: String, body: JSONObject, timeoutMs: Int, limitBytes: Int, cancelSignal: TransportCancellation?) =
            answer(path, body.also { calls += path to it })
        override fun requestNdjsonStream(path: String, body: JSONObject, timeoutMs: Int, onDelta: TextDeltaListener?, cancelSignal: TransportCancellation?, onEvent: TurnEventListener?) =
            throw UnsupportedOperationException()
        override fun close() {}
    }

    /** Joined the way pairing joins a TV whose computer offers game streams. */
    private fun tv(bridge: Bridge) = PairedSession(TransportSessionClient(
        bridge, canOpenOnComputer = false, access = AccessLevel.CHAT, canStreamGames = true, deviceKind = DeviceKind.TV))

    private fun stream(id: String, port: Int, key: ByteArray) = JSONObject().put("sessionId", id).put("port", port)
        .put("streamKey", Base64.getUrlEncoder().withoutPadding().encodeToString(key)).put("hosts", JSONArray(listOf(" 127.0.0.1 ")))

    private val key = ByteArray(32).also(SecureRandom()::nextBytes)
    private val id = UUID.randomUUID().toString()

    @Test
    fun streamsGameOverAuthenticatedChannel() {
        GameStreamHost(key, id).use { host ->
            val bridge = Bridge { path, _ -> if (path == "/v1/game-stream/start") stream(id, host.port, key) else JSONObject() }
            val session = tv(bridge)
            assertTrue(session.canStreamGames)
            val game = session.startGameStream(GameStreamRequest(preset = "kart", fps = 120))
            assertEquals("kart", bridge.calls.single().second.getString("preset"))
            game.openChannel(Socket(game.hosts.single(), game.port)).use { channel ->
                channel.sendControl("""{"steer":-0.5}""".toByteArray())
                assertEquals("""{"steer":-0.5}""", String(host.readControl()))
                host.sendPacket(2, "frame-1".toByteArray())
                assertEquals(2, channel.readPacket())
                assertEquals("frame-1", String(channel.payload, 0, channel.packetSize))
                host.sendPacket(1, "frame-2".toByteArray(), tamper = true)
                assertThrows(IOException::class.java) { channel.readPacket() }
                assertThrows(IOException::class.java) { channel.sendControl("{}".toByteArray()) }
            }
            session.stopGameStream(game.sessionId)
            assertEquals("/v1/game-stream/stop" to id, bridge.calls.last().let { it.first to it.second.getString("sessionId") })
        }
    }

    @Test
    fun gameStreamRefusals() {
        // The mock joins as no TV, so the request is refused before it leaves the device.
        MockTalvivelSession().use { mock ->
            assertFalse(mock.canStreamGames)
            val refused = assertThrows(TalvivelException::class.java) { mock.startGameStream(GameStreamRequest(preset = "kart")) }
            assertEquals("game_stream_unavailable", refused.code)
        }
        var reply = JSONObject()
        val bridge = Bridge { path, _ -> if (path == "/v1/game-stream/stop") throw BridgeOfflineException() else reply }
        val session = tv(bridge)
        // Neither or both of preset and threadId: refused locally; a reply without a stream key is refused.
        assertThrows(TalvivelException::class.java) { session.startGameStream(GameStreamRequest()) }
        assertThrows(TalvivelException::class.java) { session.startGameStream(GameStreamRequest(preset = "a", threadId = id)) }
        assertTrue(bridge.calls.isEmpty())
        reply = stream(id, 1, key).apply { remove("streamKey") }
        assertThrows(TalvivelException::class.java) { session.startGameStream(GameStreamRequest(preset = "a")) }
        // A blank id sends nothing and an offline computer is ignored on stop.
        session.stopGameStream(" ")
        session.stopGameStream(id)
        assertEquals(listOf("/v1/game-stream/start", "/v1/game-stream/stop"), bridge.calls.map { it.first })
        // A host holding another key fails the handshake; a closed stream opens no channel.
        val other = key.copyOf().also { it[0] = (it[0] + 1).toByte() }
        GameStreamHost(other, id).use { host ->
            reply = stream(id, host.port, key)
            val game = session.startGameStream(GameStreamRequest(preset = "a"))
            assertThrows(IOException::class.java) { game.openChannel(Socket("127.0.0.1", host.port)) }
            game.close()
            assertThrows(IOException::class.java) { game.openChannel(Socket("127.0.0.1", host.port)) }
        }
    }

    @Test
    fun signageRequestReachesComputer() {
        val bridge = Bridge { path, body -> JSONObject().put("path", path).put("action", body.getString("action")) }
        val display: SignageDisplay = PairedSession(TransportSessionClient(bridge, false, AccessLevel.CHAT), "0123abcd")
        val answer = display.signageRequest(JSONObject().put("action", "proof"))
        assertEquals("/v1/signage proof", answer.getString("path") + " " + answer.getString("action"))
        assertThrows(IllegalArgumentException::class.java) { display.signageRequest(JSONObject().put("action", "reboot")) }
        assertEquals(1, bridge.calls.size)
    }
}
