package com.talvivel.sdk

/** The computer is currently unavailable. */
class BridgeOfflineException @JvmOverloads constructor(
    message: String = "Компьютер сейчас недоступен.",
) : TalvivelException(message, "bridge_offline")
