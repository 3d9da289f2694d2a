/*
 * Tests that a session paired through LinkRelay.relay uses the bridge's LAN address while it
 * answers, falls back to the relay when it stops, and returns to the LAN after a Wi-Fi link
 * change. Before each test the Wi-Fi network gets an address in the 10.77.0.x subnet and a socket
 * factory that dials loopback for LinkRelay.LAN only, and LanNetwork lets Network.getAllByName
 * parse address literals. Further tests cover a restored pairing, a pair code found by DNS-SD
 * through NsdManager, and an AdaptiveRelayTransport reusing a channel it rediscovered.
 */
package com.talvivel.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.UnknownHostException
import javax.net.SocketFactory
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/** Job 5: the bridge's LAN endpoint is preferred over the relay while it answers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LanRouteTest.LanNetwork::class])
class LanRouteTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val relay = LinkRelay.relay
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    /**
     * The test needs exactly one network with Wi-Fi transport; single fails otherwise.
     */
    private val wifi: Network = connectivity.allNetworks.single {
        connectivity.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    /** The device's Wi-Fi holds the bridge's subnet; its sockets reach the LAN address at the stand-in's loopback port. */
    @Before
    fun joinTheLan() {
        // Set again before each test because the network-change test moves the link to another
        // address.
        shadowOf(connectivity).setLinkProperties(wifi, LinkProperties().apply { addLinkAddress(LinkAddress("10.77.0.20/24")) })
        shadowOf(wifi).setSocketFactory(object : SocketFactory() {
            override fun createSocket() = object : Socket() {
                override fun connect(endpoint: SocketAddress, timeout: Int) {
                    // Only the LAN address may connect; any other target fails like an unreachable
                    // host, so a working route must be the LAN one.
                    if ((endpoint as InetSocketAddress).address != InetAddress.getByName(LinkRelay.LAN)) throw ConnectException("no such host")
                    // Keeps the requested port but dials loopback.
                    super.connect(InetSocketAddress("127.0.0.1", endpoint.port), timeout)
                }
            }
            // The other factory methods throw, so only an unconnected createSocket followed by
            // connect can be used.
            override fun createSocket(host: String, port: Int) = throw UnsupportedOperationException()
            override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int) = throw UnsupportedOperationException()
            override fun createSocket(host: InetAddress, port: Int) = throw UnsupportedOperationException()
            override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int) = throw UnsupportedOperationException()
        })
    }

    private fun pairByLink() = TalvivelSession.pair(relay.invitation(), context, access = AccessLevel.WORKSPACE)

    /**
     * Polls every 20 ms for up to 10 seconds, then asserts, so a state that never arrives fails
     * showing the last state seen.
     */
    private fun TalvivelSession.awaitState(state: ConnectionState) {
        val deadline = System.currentTimeMillis() + 10_000
        while (connectionState != state && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(state, connectionState)
    }

    @Test
    fun pairsOverTheLanAndAnswersTurnsThere() {
        pairByLink().let { session ->
            assertEquals(ConnectionState.CONNECTED_LAN, session.connectionState)
            // A turn answered over the LAN leaves the session on it.
            assertEquals("Готово", session.send(session.newThread(), "Hi"))
            assertEquals(ConnectionState.CONNECTED_LAN, session.connectionState)
            session.detach()
        }
    }

    @Test
    fun fallsBackToTheRelayAndReturnsToTheLanOnANetworkChange() {
        val session = pairByLink()
        try {
            // Turning the LAN off is expected to move the session to the relay, where a turn still
            // succeeds.
            relay.setLanOnline(false)
            session.awaitState(ConnectionState.CONNECTED_RELAY)
            assertEquals("Готово", session.send(session.newThread(), "Hi"))
            relay.setLanOnline(true)
            val moved = LinkProperties().apply { addLinkAddress(LinkAddress("10.77.0.21/24")) }
            shadowOf(connectivity).setLinkProperties(wifi, moved)
            // Every registered network callback is told of the new link properties by hand, and
            // the session is then expected back on the LAN.
            shadowOf(connectivity).networkCallbacks.forEach { it.onLinkPropertiesChanged(wifi, moved) }
            session.awaitState(ConnectionState.CONNECTED_LAN)
            assertEquals("Готово", session.send(session.newThread(), "Again"))
        } finally {
            // Puts the LAN back online even when an assertion failed, so later tests using the
            // relay start with it up.
            relay.setLanOnline(true)
            session.detach()
        }
    }

    @Test
    fun restoredPairingGoesOverTheLan() {
        // Pairing then detaching leaves a stored pairing that restore reads back.
        pairByLink().detach()
        TalvivelSession.restore(context)!!.let { session ->
            assertEquals(PairingStatus.CONNECTED, session.verifyPairing())
            assertEquals(ConnectionState.CONNECTED_LAN, session.connectionState)
            session.detach()
        }
    }

    @Test
    fun pairCodeFoundOnTheLanIsResolvedThere() {
        val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
        val advertised = NsdServiceInfo().apply { serviceName = "bridge"; serviceType = "_talvivel._tcp." }
        // The bridge answers the device's DNS-SD search for the service and its resolve.
        val responder = thread(isDaemon = true) {
            // Polls find every 5 ms until it returns a value.
            fun <T> await(find: () -> T?): T { while (true) find()?.let { return it } ?: Thread.sleep(5) }
            await { nsd.getDiscoveryListeners("_talvivel._tcp.")?.firstOrNull() }.onServiceFound(advertised)
            await { nsd.getResolveListeners(advertised)?.firstOrNull() }.onServiceResolved(NsdServiceInfo().apply {
                host = InetAddress.getByName(LinkRelay.LAN)
                port = relay.lanEndpoint!!.substringAfterLast(':').toInt()
                setAttribute("v", "3")
                setAttribute("bid", relay.bridgeId)
            })
        }
        TalvivelSession.pairCode(relay.newPairCode(), context, relayUrl = relay.relayUrl).let { session ->
            assertEquals(ConnectionState.CONNECTED_LAN, session.connectionState)
            assertEquals(PairingStatus.CONNECTED, session.verifyPairing())
            session.detach()
        }
        // Waits at most one second; as a daemon thread the responder cannot keep the JVM alive if
        // it never finished.
        responder.join(1_000)
    }

    @Test
    fun aRediscoveredLanChannelServesLaterRequestsWhileNoStoredRouteNamesIt() {
        var built = 0
        val bridge = AnsweringChannel { JSONObject().put("paired", true) }
        // No local or remote route is known, so requests depend on rediscover; built staying at 1
        // after two requests shows the second reused the channel.
        val transport = AdaptiveRelayTransport(local = { null }, remote = { null },
            rediscover = { listOf(LocalPqRoute(7L) { built++; bridge }) })
        repeat(2) { transport.requestJson("/v1/session", JSONObject(), 1_000, 4_096) }
        assertEquals(1, built)
        transport.close()
    }

    /**
     * Network.getAllByName calls libcore's InetAddress.getAllByNameOnNet, which the JVM lacks
     * (NoSuchMethodError under Robolectric); this host part parses address literals, looks up no name.
     */
    @Implements(Network::class)
    class LanNetwork : ShadowNetwork() {
        /**
         * Only strings of hex digits, colons and dots reach InetAddress.getByName; any other host
         * throws UnknownHostException at once.
         */
        @Implementation
        fun getAllByName(host: String): Array<InetAddress> =
            if (host.matches(Regex("[0-9A-Fa-f:.]+"))) arrayOf(InetAddress.getByName(host)) else throw UnknownHostException(host)
    }
}
