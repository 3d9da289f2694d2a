package com.talvivel.sdk

import com.talvivel.stubs.keystore.AndroidKeyStoreStandIn
import com.talvivel.stubs.relay.RelayStandIn
import java.io.File

/** One relay and bridge stand-in for every link test: the JVM's default TLS context keeps the first trust store it reads. */
internal object LinkRelay {
    val computer = MockTransport(AccessLevel.CHAT, "Готово", emptyMap(), null, true, null)
    val relay: RelayStandIn by lazy {
        // The JVM's own trust-store setting points the client at the stand-in's certificate.
        System.setProperty("javax.net.ssl.trustStore", File.createTempFile("relay-trust", ".p12").path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        AndroidKeyStoreStandIn.install()
        RelayStandIn(computer)
    }
}
