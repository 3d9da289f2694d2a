package com.talvivel.sdk

import com.talvivel.stubs.keystore.AndroidKeyStoreStandIn
import com.talvivel.stubs.relay.RelayStandIn
import org.json.JSONObject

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

/** A channel whose every request is answered by [answer] from its path, for replies the stand-in never gives. */
internal class AnsweringChannel(private val answer: (String) -> JSONObject) : PqChannel {
    override val connectionState = ConnectionState.CONNECTED_LAN
    override fun observeConnection(listener: ConnectionStateListener) = AutoCloseable {}
    override fun requestJson(path: String, body: JSONObject, timeoutMs: Int, limitBytes: Int, cancelSignal: TransportCancellation?) = answer(path)
    override fun requestNdjsonStream(path: String, body: JSONObject, timeoutMs: Int, onDelta: TextDeltaListener?, cancelSignal: TransportCancellation?, onEvent: TurnEventListener?) =
        throw UnsupportedOperationException()
    override fun setBearer(value: String) {}
    override fun connect(timeoutMs: Int) = ""
    override fun close() {}
}
