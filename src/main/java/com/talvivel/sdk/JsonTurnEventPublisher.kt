/*
 * Forwards every TurnEvent into a JSONObject-typed TextTurn.
 */
package com.talvivel.sdk

import org.json.JSONObject

private class JsonTurnEventPublisher(private val turn: TextTurn<JSONObject>) : TurnEventListener {
    override fun onEvent(event: TurnEvent) = turn.publishEvent(event)
}
