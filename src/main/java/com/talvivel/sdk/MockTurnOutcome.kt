/*
 * Holds a mock turn's reply plus optional file writes, deletions and events.
 */
package com.talvivel.sdk

data class MockTurnOutcome @JvmOverloads constructor(
    val reply: String,
    val updatedFiles: Map<String, ByteArray> = emptyMap(),
    val deletedPaths: List<String> = emptyList(),
    val events: List<TurnEvent> = emptyList(),
)
