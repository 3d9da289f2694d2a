/*
 * Declares storage for the saved pairing and the device identity, with writes conditioned on an
 * expected current value. It also validates v2 keys.
 */
package com.talvivel.sdk

import com.talvivel.proto.TalvivelProto
import java.util.Base64

/**
 * Persists the saved pairing and this device's identity.
 */
public interface PairingStore {
    public fun deviceIdentity(): TalvivelProto.Identity
    public fun read(): SavedPairing?
    /** Replaces the pairing only if the stored value still equals [expected]. */
    public fun replace(expected: SavedPairing?, pairing: SavedPairing): Boolean
    /** Replaces the pairing only if the stored value still equals [expected]. */
    public fun update(expected: SavedPairing, pairing: SavedPairing): Boolean
    /**
     * Like the writes above, forget takes the pairing the caller expects to be stored.
     */
    public fun forget(expected: SavedPairing)
}

/** A v2 key is 43 characters of canonical unpadded URL-safe Base64. */
internal fun isV2Key(value: String): Boolean {
    // Checking the length and alphabet first means the decoder only ever sees URL-safe characters.
    if (value.length != 43 || !value.matches(Regex("[A-Za-z0-9_-]{43}"))) return false
    // 43 characters carry 258 bits, which is 32 bytes plus 2 leftover bits. The round trip accepts
    // only strings equal to the canonical encoding of their decoded bytes.
    return Base64.getUrlEncoder().withoutPadding()
        .encodeToString(Base64.getUrlDecoder().decode(value)) == value
}
