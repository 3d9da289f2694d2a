/*
 * Callback that receives a LiveFunctionResult from invoke.
 */
package com.talvivel.sdk

public fun interface LiveResultListener { public fun onResult(result: LiveFunctionResult) }
