package com.talvivel.sdk

import com.talvivel.stubs.keystore.AndroidKeyStoreStandIn
import com.talvivel.stubs.relay.RelayStandIn

/** One relay and bridge stand-in, with its LAN endpoint, for the link tests; its simulated computer runs reviews in the background. */
internal object LinkRelay {
    /** The bridge's private LAN address, which nothing dials: LanRouteTest's Wi-Fi routes it to 127.0.0.1. */
    const val LAN = "10.77.0.2"
    val computer = MockTransport(AccessLevel.CHAT, "Готово", emptyMap(), null, true, null)
    val relay: RelayStandIn by lazy {
        // The JVM's own trust-store setting points the client at the stand-in's certificate.
        RelayStandIn.trustFromThisJvm()
        AndroidKeyStoreStandIn.install()
        RelayStandIn(computer, lanAddress = LAN)
    }
}
