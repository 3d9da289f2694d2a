package com.talvivel.sdk

/**
 * Голос синтеза речи.
 */
data class TalvivelVoice(val voice: String, val name: String)
