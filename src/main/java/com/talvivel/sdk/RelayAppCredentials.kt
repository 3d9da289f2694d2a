/*
 * Holds a relay URL and bearer token checked at construction; both authorizationFor and
 * matchesOrigin leave the origin test to sameRelayOrigin.
 */
package com.talvivel.sdk

import java.net.URI
import java.util.Locale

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

// Decides whether a candidate relay counts as the trusted relay's origin: both wss, the same
// effective port, and a host that is equal ignoring case or adds exactly one leading label.
private val REGIONAL_SHARD_LABEL = Regex("^[a-z0-9](?:[a-z0-9-]{0,14}[a-z0-9])?$")
private val IPV4_LITERAL = Regex("^\\d+(?:\\.\\d+){3}$")

internal fun sameRelayOrigin(trusted: URI, candidate: URI): Boolean {
    if (trusted.scheme != "wss" || candidate.scheme != "wss") return false
    if (relayPort(trusted) != relayPort(candidate)) return false
    val host = trusted.host?.lowercase(Locale.ROOT) ?: return false
    val target = candidate.host?.lowercase(Locale.ROOT) ?: return false
    if (host == target) return true
    // Extra labels are allowed only under dotted names, never under IPv6 or IPv4 literals.
    if (!host.contains('.') || host.contains(':') || IPV4_LITERAL.matches(host)) return false
    val shard = target.removeSuffix(".$host")
    // With trusted relay.example.com, eu-1.relay.example.com gives shard eu-1 and passes, while
    // a.b.relay.example.com gives a.b and fails.
    return target.endsWith(".$host") && REGIONAL_SHARD_LABEL.matches(shard)
}

/**
 * A URI without a port counts as 443.
 */
private fun relayPort(uri: URI): Int =
    if (uri.port == -1) 443 else uri.port
