/*
 * Forwards each text delta into a String TextTurn via publish.
 */
package com.talvivel.sdk

private class TextDeltaPublisher(private val turn: TextTurn<String>) : TextDeltaListener {
    override fun onDelta(delta: String) = turn.publish(delta)
}
