package com.talvivel.sdk

/** Stable fail-closed signal for a selected agent without a required file media capability. */
class UnsupportedMediaTypeException @JvmOverloads constructor(
    val mediaType: String? = null
) : TalvivelException(
    "Выбранный агент не поддерживает этот тип файла.",
    "unsupported_media_type"
)
