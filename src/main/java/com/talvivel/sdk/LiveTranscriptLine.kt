/*
 * Immutable value for one transcript line, compared by id, role and text.
 */
package com.talvivel.sdk

data class LiveTranscriptLine(
    val id: String,
    val role: String,
    val text: String,
)
