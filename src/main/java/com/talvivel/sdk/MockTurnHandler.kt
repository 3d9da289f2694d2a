/*
 * Single-method callback mapping each MockTurnRequest to a MockTurnOutcome, usable as lambda.
 */
package com.talvivel.sdk

fun interface MockTurnHandler {
    fun handle(request: MockTurnRequest): MockTurnOutcome
}
