package com.talvivel.sdk

/** Доступный service tier модели. */
data class ModelServiceTier(val id: String, val name: String, val description: String)
