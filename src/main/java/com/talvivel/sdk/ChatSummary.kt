/*
 * Chat list entry pairing an id and title with an update timestamp.
 */
package com.talvivel.sdk

data class ChatSummary(
    val id: String,
    val title: String,
    val updatedAt: Long
)
