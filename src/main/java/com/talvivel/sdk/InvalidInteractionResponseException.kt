/*
 * Thrown for an invalid interaction response, with a fixed message and code.
 */
package com.talvivel.sdk

class InvalidInteractionResponseException :
        TalvivelException(
                "Некорректный ответ на запрос Codex.",
                "invalid_interaction_response",
        )
