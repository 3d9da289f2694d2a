package com.talvivel.sdk

/** Значения, выбранные компьютером по умолчанию. */
data class TextModelDefaults(
    val model: String?,
    val effort: String?,
)
