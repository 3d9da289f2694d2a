/*
 * Holds a bridge's identity and optional contact points, and the constructor throws unless they
 * are mutually consistent. The public key must be the canonical unpadded base64url form of 32
 * bytes, and bridgeId must equal base64url(SHA-256(prefix followed by the key bytes)). Optional
 * relay and LAN values go through the companion predicates, which callers can also use on their
 * own to test input without building a binding.
 */
package com.talvivel.sdk

import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.security.MessageDigest
import java.util.Base64

data class BridgeBinding @JvmOverloads constructor(
    val bridgeId: String,
    val bridgePublicKey: String,
    val relayUrl: String? = null,
    val lastLanEndpoint: String? = null,
    val identityPin: String? = null,
) {
    init {
        if (identityPin != null) require(isV2Key(identityPin))
        // 32 bytes encode to ceil(32*4/3) = 43 unpadded base64url characters.
        require(bridgePublicKey.length == 43)
        val raw = Base64.getUrlDecoder().decode(bridgePublicKey)
        // Re-encoding rejects non-canonical text, such as a final character with nonzero unused
        // bits that decodes to the same bytes.
        require(raw.size == 32 && Base64.getUrlEncoder().withoutPadding()
            .encodeToString(raw) == bridgePublicKey)
        val digest = MessageDigest.getInstance("SHA-256")
            .run {
                update("talvivel-bridge-v2\u0000".toByteArray(Charsets.UTF_8))
                digest(raw)
            }
        require(bridgeId == Base64.getUrlEncoder().withoutPadding().encodeToString(digest))
        if (relayUrl != null) require(validRelay(relayUrl))
        if (lastLanEndpoint != null) require(validLan(lastLanEndpoint))
    }

    companion object {
        fun validRelay(value: String): Boolean {
            if (value.length > 1024 || !value.startsWith("wss://") ||
                value.any { it.code < 0x21 || it.code >= 0x7F || it in "@\\?#%" }) return false
            return runCatching {
                val uri = URI(value)
                // A port of -1 means none was given; an empty port after a colon and port 0 fail,
                // and the path must be empty, / or /v2/client.
                uri.host != null && !uri.rawAuthority.endsWith(':') &&
                    uri.port in -1..65535 && uri.port != 0 &&
                    uri.rawPath in listOf("", "/", "/v2/client")
            }.getOrDefault(false)
        }

        fun validLan(value: String): Boolean {
            if (value.length > 128) return false
            // The regex allows up to five port digits with no leading zero, so 99999 matches and
            // is caught by the range check.
            val match = Regex("(\\[[a-fA-F0-9:]+\\]|[0-9.]+):([1-9][0-9]{0,4})")
                .matchEntire(value) ?: return false
            val port = match.groupValues[2].toInt()
            if (port !in 1..65535) return false
            val host = match.groupValues[1]
            if (host.startsWith("[")) {
                val literal = host.removePrefix("[").removeSuffix("]")
                // Requiring a colon makes getByName parse an IPv6 literal rather than look up a
                // name such as abcd.
                if (':' !in literal) return false
                val address = runCatching { InetAddress.getByName(literal) }
                    .getOrNull() ?: return false
                // Accepts ::1, link-local fe80::/10, and fc00::/7, where for example a first byte
                // of 0xFD masked with 0xFE gives 0xFC.
                return address is Inet6Address && (
                    address.isLoopbackAddress || address.isLinkLocalAddress ||
                        (address.address[0].toInt() and 0xFE) == 0xFC)
            }
            val octets = host.split('.')
            if (octets.size != 4 || !octets.all {
                    // Octets with leading zeros, such as 010, and values above 255 are rejected.
                    it.matches(Regex("0|[1-9][0-9]{0,2}")) && it.toInt() <= 255
                }) return false
            return host == "127.0.0.1" ||
                octets[0] == "10" ||
                (octets[0] == "172" && octets[1].toInt() in 16..31) ||
                (octets[0] == "192" && octets[1] == "168")
        }
    }
}
