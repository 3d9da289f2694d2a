/*
 * Turns one cancel call into a single run of each registered callback. onCancel and cancel share a
 * lock on the callback set. cancel drains the set inside that lock and runs the callbacks outside
 * it, and check lets workers poll the flag.
 */
package com.talvivel.sdk

/** Cooperative cancellation whose registered callbacks run once when cancelled. */
class TransportCancellation {
    @Volatile
    var isCancelled = false
        private set
    private val callbacks = linkedSetOf<Runnable>()

    @Volatile
    internal var requestQueued: Boolean? = null

    /** Registers [callback]; if already cancelled it runs immediately, outside the lock. */
    fun onCancel(callback: Runnable): AutoCloseable {
        synchronized(callbacks) {
            if (!isCancelled) {
                callbacks += callback
                return AutoCloseable { synchronized(callbacks) { callbacks -= callback } }
            }
        }
        callback.run()
        return AutoCloseable {}
    }

    /** Requests cancellation exactly once; runtime failures in callbacks are ignored. */
    fun cancel() {
        // Setting the flag and draining the set under one lock means a racing onCancel either gets
        // drained or sees the flag and runs its callback at once.
        val current = synchronized(callbacks) {
            if (isCancelled) return
            isCancelled = true
            callbacks.toList().also { callbacks.clear() }
        }
        current.forEach { callback ->
            try {
                callback.run()
            } catch (e: RuntimeException) {
            }
        }
    }

    internal fun check() {
        if (isCancelled) throw TurnCancelledException()
    }
}
