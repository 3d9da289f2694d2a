/*
 * Single-method interface, so a lambda can receive each streamed text chunk.
 */
package com.talvivel.sdk

/// Receives text while a streamed turn runs.
fun interface TextDeltaListener {
    fun onDelta(text: String)
}
