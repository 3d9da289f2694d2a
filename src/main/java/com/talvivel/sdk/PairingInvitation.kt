/*
 * Parses a talvivel pairing link from a QR code into a BridgeBinding and a secret. Every rejection
 * throws the same InvalidInvitationException.
 */
package com.talvivel.sdk

import java.net.URLDecoder

/**
 * Values received from a Talvivel QR code.
 */
public class PairingInvitation private constructor(
    public val binding: BridgeBinding,
    public val secret: String,
) {
    public companion object {
        private const val PREFIX = "talvivel://pair?"
        /**
         * This is the exact key set; "lan" is the only optional extra key.
         */
        private val required = setOf("v", "bid", "ik", "pq", "s", "relay")

        @JvmStatic
        @Throws(InvalidInvitationException::class)
        public fun parse(value: String): PairingInvitation {
            // A single exception instance is used for every failed check, so callers cannot tell
            // which check failed.
            val invalid = InvalidInvitationException()
            // Values longer than 2048 characters, values without the prefix, and any value
            // containing '#' or '+' are rejected before field splitting; URLDecoder.decode would
            // turn '+' into a space.
            if (value.length > 2_048 || !value.startsWith(PREFIX) ||
                value.contains('#') || value.contains('+')
            ) {
                throw invalid
            }

            val fields = linkedMapOf<String, String>()
            for (part in value.removePrefix(PREFIX).split('&')) {
                val index = part.indexOf('=')
                // index <= 0 rejects parts with no '=' or an empty key, and a non-null put result
                // rejects a repeated key. Only the first '=' splits a part, so "a=b=c" gives key
                // "a" and value "b=c".
                if (index <= 0 || fields.put(part.substring(0, index), part.substring(index + 1)) != null) {
                    throw invalid
                }
            }
            val keys = fields.keys
            // The version must be exactly "4". Because Set equality ignores order, keys may appear
            // in any order.
            if (fields["v"] != "4" || (keys != required && keys != required + "lan")) throw invalid

            // getValue cannot fail here, since the key check above guarantees "s", "bid", "ik",
            // "pq" and "relay" are present.
            val secret = fields.getValue("s")
            if (!isV2Key(secret)) throw invalid
            // Only relay and lan are percent-decoded. Any IllegalArgumentException raised while
            // building the result, such as from a malformed escape, becomes the invalid-invitation
            // error.
            return try {
                PairingInvitation(
                    BridgeBinding(
                        fields.getValue("bid"),
                        fields.getValue("ik"),
                        URLDecoder.decode(fields.getValue("relay"), "UTF-8"),
                        fields["lan"]?.let { URLDecoder.decode(it, "UTF-8") },
                        fields.getValue("pq"),
                    ),
                    secret,
                )
            } catch (e: IllegalArgumentException) {
                throw invalid
            }
        }
    }
}
