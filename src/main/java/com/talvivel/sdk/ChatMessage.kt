/*
 * Immutable chat message record; @JvmOverloads gives Java callers constructors that omit trailing
 * attachment fields.
 */
package com.talvivel.sdk

data class ChatMessage @JvmOverloads constructor(
    val id: String,
    val role: String,
    val text: String,
    val imageCount: Int = 0,
    val imageIds: List<String> = emptyList(),
    val audioCount: Int = 0,
    val inputItems: List<CodexInputItem> = emptyList()
)
