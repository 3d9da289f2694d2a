package com.talvivel.sdk

import com.talvivel.stubs.keystore.AndroidKeyStoreStandIn
import com.talvivel.stubs.relay.RelayStandIn

/** One relay and bridge stand-in for the link tests, with a simulated computer that runs reviews in the background. */
internal object LinkRelay {
    val computer = MockTransport(AccessLevel.CHAT, "Готово", emptyMap(), null, true, null)
    val relay: RelayStandIn by lazy {
        // The JVM's own trust-store setting points the client at the stand-in's certificate.
        RelayStandIn.trustFromThisJvm()
        AndroidKeyStoreStandIn.install()
        RelayStandIn(computer)
    }
}
