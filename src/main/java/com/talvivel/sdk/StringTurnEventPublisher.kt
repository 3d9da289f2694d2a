/*
 * Forwards every TurnEvent into a String-typed TextTurn.
 */
package com.talvivel.sdk

private class StringTurnEventPublisher(private val turn: TextTurn<String>) : TurnEventListener {
    override fun onEvent(event: TurnEvent) = turn.publishEvent(event)
}
