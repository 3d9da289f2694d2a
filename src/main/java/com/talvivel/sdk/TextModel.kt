package com.talvivel.sdk

/** Модель компьютера для одной задачи. */
data class TextModel @JvmOverloads constructor(
    val id: String,
    val displayName: String,
    val supportedReasoningEfforts: List<String>,
    val defaultReasoningEffort: String?,
    val isDefault: Boolean,
    val inputModalities: List<String>? = null,
    val serviceTiers: List<ModelServiceTier>? = null,
    val defaultServiceTier: String? = null,
)
