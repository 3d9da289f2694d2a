/*
 * Callback for each TurnEvent of a turn; being a fun interface, it accepts lambdas.
 */
package com.talvivel.sdk

fun interface TurnEventListener {
    fun onEvent(event: TurnEvent)
}
