/*
 * Tests game streaming and signage on a session paired as a TV through LinkRelay.relay, whose
 * gameHosts and signage maps let the test act as the computer's side. Robolectric runs with the
 * television qualifier so the session reports a TV and may stream. The tests cover the
 * authenticated channel to a game host, requests refused before they leave the device, replies
 * from a hand-built channel, and signage requests answered from a screen's stored body.
 */
package com.talvivel.sdk

import android.content.Context
import com.talvivel.stubs.GameStreamHost
import java.io.IOException
import java.net.Socket
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Jobs 16 and 17 on a TV paired over the relay and bridge stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class GameStreamTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val relay = LinkRelay.relay

    /**
     * appId defaults to the app's own package; another id changes what pair returns, as the
     * signage test's cast shows.
     */
    private fun tv(appId: String = context.packageName) = TalvivelSession.pair(relay.invitation(), context, appId = appId)

    @Test
    fun streamsGameOverAuthenticatedChannel() {
        val session = tv()
        assertTrue(session.canStreamGames)
        val game = session.startGameStream(GameStreamRequest(preset = "kart", fps = 50))
        assertEquals(50, game.fps)
        val host = relay.gameHosts.getValue(game.sessionId)
        // Opens the channel over a plain socket to the single host and port the computer returned.
        game.openChannel(Socket(game.hosts.single(), game.port)).use { channel ->
            channel.sendControl("""{"steer":-0.5}""".toByteArray())
            assertEquals("""{"steer":-0.5}""", String(host.readControl()))
            host.sendPacket(2, "frame-1".toByteArray())
            // readPacket returns the number the host sent with the packet and leaves its bytes in
            // payload up to packetSize.
            assertEquals(2, channel.readPacket())
            assertEquals("frame-1", String(channel.payload, 0, channel.packetSize))
            // A tampered packet fails to read, and after that failure the channel refuses to send
            // as well.
            host.sendPacket(1, "frame-2".toByteArray(), tamper = true)
            assertThrows(IOException::class.java) { channel.readPacket() }
            assertThrows(IOException::class.java) { channel.sendControl("{}".toByteArray()) }
        }
        session.stopGameStream(game.sessionId)
        // The computer closed the stream, so a second stop names an unknown one.
        assertEquals(404, assertThrows(TalvivelException::class.java) { session.stopGameStream(game.sessionId) }.httpStatus)
        session.detach()
    }

    @Test
    fun gameStreamRefusals() {
        // The mock joins as no TV, so the request is refused before it leaves the device.
        MockTalvivelSession().use { mock ->
            assertFalse(mock.canStreamGames)
            val refused = assertThrows(TalvivelException::class.java) { mock.startGameStream(GameStreamRequest(preset = "kart")) }
            assertEquals("game_stream_unavailable", refused.code)
        }
        val session = tv()
        // Neither or both of preset and threadId: refused locally.
        assertThrows(TalvivelException::class.java) { session.startGameStream(GameStreamRequest()) }
        assertThrows(TalvivelException::class.java) { session.startGameStream(GameStreamRequest(preset = "a", threadId = UUID.randomUUID().toString())) }
        // A host holding another key fails the handshake; a closed stream opens no channel.
        val game = session.startGameStream(GameStreamRequest(preset = "a"))
        // The host holds a random 32-byte key rather than the session's, so the handshake cannot
        // succeed.
        GameStreamHost(ByteArray(32).also(SecureRandom()::nextBytes), game.sessionId).use { other ->
            assertThrows(IOException::class.java) { game.openChannel(Socket("127.0.0.1", other.port)) }
        }
        game.close()
        // After game.close the port yields no channel, even though stopGameStream is only called
        // afterwards.
        assertThrows(IOException::class.java) { game.openChannel(Socket("127.0.0.1", game.port)) }
        session.stopGameStream(game.sessionId)
        session.detach()
        // Replies the stand-in never gives: one without a stream key is refused; on stop a blank id
        // sends nothing and an offline computer is ignored.
        val calls = mutableListOf<String>()
        val offline = AnsweringChannel { path ->
            calls += path
            if (path == "/v1/game-stream/stop") throw BridgeOfflineException()
            JSONObject().put("sessionId", game.sessionId).put("port", 1)
        }
        // Builds a paired TV session directly on the answering channel, so only the game-stream
        // calls are recorded.
        val fake = PairedSession(TransportSessionClient(offline, false, AccessLevel.CHAT, canStreamGames = true, deviceKind = DeviceKind.TV))
        assertThrows(TalvivelException::class.java) { fake.startGameStream(GameStreamRequest(preset = "a")) }
        fake.stopGameStream(" ")
        fake.stopGameStream(game.sessionId)
        // Exactly two calls arrived: the refused start still reached the computer, and of the two
        // stops only the real id was sent.
        assertEquals(listOf("/v1/game-stream/start", "/v1/game-stream/stop"), calls)
    }

    @Test
    fun signageAnswersFromItsBody() {
        val display = tv("com.talvivel.tv.signage") as SignageDisplay
        val screen = display.signageScreenId!!
        // Stores a body for this screen so the screen action can read it back.
        relay.signageScreens[screen] = JSONObject().put("playlist", "lobby")
        val answer = display.signageRequest(JSONObject().put("action", "screen"))
        assertEquals("lobby", answer.getJSONObject("screen").getString("playlist"))
        assertEquals("proof", display.signageRequest(JSONObject().put("action", "proof").put("item", "lobby")).getString("recorded"))
        // A proof request is recorded as a report carrying the item and the screen id.
        assertEquals("lobby $screen", relay.signageReports.last().let { it.getString("item") + " " + it.getString("screenId") })
        // An unknown action such as reboot is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { display.signageRequest(JSONObject().put("action", "reboot")) }
        (display as TalvivelSession).detach()
    }
}
