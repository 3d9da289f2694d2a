/*
 * One encrypted channel to the bridge, over the relay or the LAN, as AdaptiveRelayTransport and
 * RelayPairing drive it.
 */
package com.talvivel.sdk

interface PqChannel : TalvivelTransport {
    /** Replaces the bearer that later requests carry. */
    fun setBearer(value: String)

    /** Blocks until the channel is up and returns the session's SAS. */
    fun connect(timeoutMs: Int = 30_000): String
}
