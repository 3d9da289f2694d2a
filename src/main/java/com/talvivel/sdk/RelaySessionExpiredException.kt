/*
 * TalvivelException subclass with a fixed message and the string session_expired.
 */
package com.talvivel.sdk

class RelaySessionExpiredException : TalvivelException(
    "Соединение было прервано. Проверьте результат операции на компьютере.",
    "session_expired"
)
