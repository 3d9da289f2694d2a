/*
 * Forwards connection states to a listener on a shared pool of two daemon threads. Bursts are
 * merged so that only the latest pending state is delivered. onState stores the state and starts a
 * drain task for this observer only when none is running, so calls to one listener stay in order.
 * After close, new states are ignored and any pending one is dropped.
 */
package com.talvivel.sdk

import java.util.concurrent.Executors

class RelayStateObserver(
    private val listener: ConnectionStateListener
) : ConnectionStateListener, AutoCloseable {
    private var pending: ConnectionState? = null
    private var active = false
    private var closed = false

    override fun onState(state: ConnectionState) {
        synchronized(this) {
            if (closed) return
            pending = state
            if (active) return
            active = true
        }
        // The drain loop clears active under the same lock that sets pending, so a state that
        // arrives just as the loop exits starts a new task.
        callbacks.execute {
            while (true) {
                val next = synchronized(this) {
                    pending.also { pending = null }
                        ?: run { active = false; return@execute }
                }
                // A failing listener does not stop later updates.
                try { listener.onState(next) } catch (e: Exception) {}
            }
        }
    }

    override fun close() { synchronized(this) { closed = true; pending = null } }

    companion object {
        private val callbacks = Executors.newFixedThreadPool(2) { task ->
            Thread(task, "Talvivel route status").apply { isDaemon = true }
        }
    }
}
