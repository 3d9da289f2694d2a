/*
 * Invitation error: the message can be overridden, but the code is always "invalid_invitation".
 */
package com.talvivel.sdk

class InvalidInvitationException
@JvmOverloads
constructor(
    message: String = "QR-код недействителен. Откройте новый QR-код на компьютере.",
) : TalvivelException(message, "invalid_invitation")
