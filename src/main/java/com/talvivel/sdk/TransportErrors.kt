/*
 * Turns error codes and HTTP statuses from the computer into TalvivelException instances with
 * user-facing Russian messages. remoteError handles codes that mean the same thing under any
 * status, and returns null for anything else. httpFailure tries remoteError first, then falls back
 * to cases chosen by code, status and request path. It sets the status on every result it returns.
 */
package com.talvivel.sdk

/**
 * A null or unrecognised code yields null so httpFailure can fall through. Some codes map to
 * differently named types: "turn_interrupted" becomes TurnCancelledException and "quota_exceeded"
 * becomes RelayQuotaExceededException.
 */
fun remoteError(code: String?): TalvivelException? = when (code) {
    "codex_auth_required" -> CodexAuthRequiredException()
    "pairing_revoked" -> PairingRevokedException()
    "invalid_interaction_response" -> InvalidInteractionResponseException()
    "interaction_expired" -> InteractionExpiredException()
    "access_changed" -> AccessChangedException()
    "access_denied" -> AccessDeniedException()
    "codex_rate_limited" -> CodexRateLimitedException()
    "quota_exceeded" -> RelayQuotaExceededException()
    "turn_interrupted" -> TurnCancelledException()
    "invalid_invitation" -> InvalidInvitationException()
    "bridge_offline" -> BridgeOfflineException()
    "pairing_denied" -> TalvivelException("Подключение отклонено на компьютере.", code)
    "pairing_timeout" -> TalvivelException(
        "Время подтверждения истекло. Повторите запрос на компьютере.",
        code,
    )
    "busy" -> TalvivelException(
        "Компьютер занят. Повторите запрос после завершения текущих операций.",
        code,
    )
    "file_too_large" -> TalvivelException(
        "Файл слишком большой для скачивания. Максимальный размер — 8 МиБ.",
        code,
    )
    "workspace_unavailable" -> TalvivelException(
        "Чтение файлов из рабочей папки недоступно на этом компьютере.",
        code,
    )
    "game_stream_failed" -> TalvivelException(
        "Не удалось запустить WebRTC-стрим на видеокарте компьютера.",
        code,
    )
    "game_stream_unavailable" -> TalvivelException(
        "Стрим 3D-игр с GPU компьютера недоступен (установите Google Chrome на Mac).",
        code,
    )
    else -> null
}

@JvmOverloads
fun httpFailure(
    status: Int,
    code: String?,
    authenticated: Boolean,
    mediaType: String? = null,
    requestPath: String? = null,
): TalvivelException = remoteError(code)?.withHttpStatus(status) ?: when {
    // mediaType is kept only when Attachment.byteLimit returns a limit for it; otherwise the
    // exception receives null.
    code == "model_unsupported" ->
        ModelUnsupportedException(mediaType?.takeIf { Attachment.byteLimit(it) != null })
    // A 415 with no code counts as unsupported media, but a 415 carrying some other unknown code
    // gets the generic "HTTP 415" message.
    code == "unsupported_media_type" || (status == 415 && code == null) ->
        UnsupportedMediaTypeException(mediaType?.takeIf { Attachment.byteLimit(it) != null })
    // With authenticated=true this means a revoked pairing; with authenticated=false, for example
    // during invitation use, it means an invalid invitation.
    status == 401 && code == "unauthorized" ->
        if (authenticated) PairingRevokedException() else InvalidInvitationException()
    else -> TalvivelException(
        when (status) {
            // The path suffix picks the message, so a null requestPath or any other path falls to
            // the chat-unavailable text.
            404 -> when {
                requestPath?.endsWith("/workspace/read") == true ->
                    "Файл недоступен в рабочей папке чата."
                requestPath?.endsWith("/workspace/list") == true ->
                    "Запрошенная папка недоступна в этом чате."
                else -> "Чат недоступен для этой установки приложения."
            }
            // A null or unlisted code under 409 gets the "chat busy, retry later" message.
            409 -> when (code) {
                "no_active_turn" -> "Запрошенный ход уже завершён."
                "live_inactive" -> "Этот голосовой разговор завершён."
                "live_catalog_mismatch" ->
                    "Создайте голосовой чат с этим набором функций или передайте исходный набор."
                else -> "Чат сейчас занят. Дождитесь окончания операции и повторите."
            }
            502 -> "Talvivel Bridge не получил ответ от Codex на компьютере."
            501 -> "Эта функция недоступна на компьютере."
            else -> "Компьютер отклонил запрос (HTTP $status)."
        },
        code,
    )
}.withHttpStatus(status)
