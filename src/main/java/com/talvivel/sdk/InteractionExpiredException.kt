/*
 * A TalvivelException for an interaction that is already closed, with a fixed message and the
 * identifier interaction_expired.
 */
package com.talvivel.sdk

class InteractionExpiredException : TalvivelException(
    "Интерактивный запрос Codex уже закрыт.",
    "interaction_expired",
)
