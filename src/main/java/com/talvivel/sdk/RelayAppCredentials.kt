/*
 * Holds a relay URL and bearer token checked at construction; both authorizationFor and
 * matchesOrigin leave the origin test to sameRelayOrigin.
 */
package com.talvivel.sdk

import java.net.URI

/**
 * Bearer token for the app's trusted relay; the authorization header is only
 * produced for relays that share the trusted relay's origin.
 */
class RelayAppCredentials(
    val trustedRelayUrl: String,
    private val bearerToken: String,
) {
    private val trustedOrigin: URI

    init {
        require(BridgeBinding.validRelay(trustedRelayUrl)) {
            "Invalid trusted relay URL"
        }
        // 1 to 512 printable ASCII characters with no space, so a token containing a space or
        // control character is rejected.
        require(bearerToken.length in 1..512 && bearerToken.all { it.code in 0x21..0x7e }) {
            "Invalid app bearer token"
        }
        trustedOrigin = URI(trustedRelayUrl)
    }

    internal fun authorizationFor(relay: URI): String? =
        if (sameRelayOrigin(trustedOrigin, relay)) "Bearer $bearerToken" else null

    /**
     * validRelay runs first, and URI parsing happens only for URLs it accepts.
     */
    fun matchesOrigin(relayUrl: String): Boolean =
        BridgeBinding.validRelay(relayUrl) &&
            sameRelayOrigin(trustedOrigin, URI(relayUrl))
}
