/*
 * Holds a saved binding, bearer and optional pin; construction throws unless the binding carries
 * an identity pin, isV2Key accepts the bearer and any pin is 64 lowercase hex characters.
 */
package com.talvivel.sdk

/** A previously verified endpoint and its session credential. */
public class SavedPairing(
    public val binding: BridgeBinding,
    public val bearer: String,
    public val pin: String?,
) {
    init {
        require(
            binding.identityPin != null &&
                isV2Key(bearer) &&
                (pin == null || Regex("[0-9a-f]{64}").matches(pin)),
        )
    }
}
