/*
 * Holds the current connection state and hands each change to its subscribers. Every publish
 * carries an order: a state whose order is below the last accepted one is dropped, so a state
 * published with Long.MAX_VALUE stays final, and 0L is used by publishers that do not order.
 * A subscriber gets the current state at once, then each change, on the publishing thread.
 */
package com.talvivel.sdk

import java.util.concurrent.CopyOnWriteArrayList

internal class ConnectionEvents(initial: ConnectionState) {
    private val listeners = CopyOnWriteArrayList<ConnectionStateListener>()
    private var order = Long.MIN_VALUE

    @Volatile
    var state: ConnectionState = initial
        private set

    fun publish(state: ConnectionState, order: Long) {
        synchronized(this) {
            if (order < this.order) return
            this.order = order
            if (this.state == state) return
            this.state = state
        }
        listeners.forEach { it.onState(state) }
    }

    fun subscribe(listener: ConnectionStateListener): AutoCloseable {
        listeners += listener
        listener.onState(state)
        return AutoCloseable { listeners -= listener }
    }
}
