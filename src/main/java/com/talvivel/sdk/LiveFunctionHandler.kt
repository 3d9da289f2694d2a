/*
 * Single-method callback that maps a live function call to its result.
 */
package com.talvivel.sdk

/** Supplies the result the model will receive as though the requested function had run. */
fun interface LiveFunctionHandler {
    fun invoke(call: LiveFunctionCall): LiveFunctionResult
}
