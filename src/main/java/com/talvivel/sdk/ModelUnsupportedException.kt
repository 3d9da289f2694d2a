package com.talvivel.sdk

/**
 * Выбранная модель не поддерживает mediaType вложения.
 */
class ModelUnsupportedException(
    val mediaType: String?,
) : TalvivelException(
    "Выбранная модель не принимает этот тип вложения.",
    code = "model_unsupported",
)
