/*
 * Fixed-message error with code "pairing_revoked", constructible only inside this module.
 */
package com.talvivel.sdk

public class PairingRevokedException internal constructor() : TalvivelException(
    "Сопряжение отозвано. Откройте новый QR-код на компьютере.",
    "pairing_revoked",
)
