/*
 * Defines the SDK's IOException subtype, which carries a message and an optional error code. Only
 * SDK-internal code can attach the HTTP status after construction.
 */
package com.talvivel.sdk

import java.io.IOException

/**
 * Ошибка SDK с понятным сообщением и необязательным кодом.
 */
open class TalvivelException @JvmOverloads constructor(
    message: String,
    val code: String? = null,
) : IOException(message) {
    /** HTTP-статус провального ответа или null для ошибки вне HTTP-ответа. */
    var httpStatus: Int? = null
        private set

    /**
     * Mutates this instance and returns it, so a caller can tag the exception and throw it in one
     * expression.
     */
    internal fun withHttpStatus(status: Int): TalvivelException {
        httpStatus = status
        return this
    }
}
