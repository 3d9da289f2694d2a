/*
 * Callback for each connection state; being a fun interface, it accepts lambdas.
 */
package com.talvivel.sdk

fun interface ConnectionStateListener {
    fun onState(state: ConnectionState)
}
