/*
 * A one-way stop flag: requestCancellation sets it from any thread, and nothing in this class ever
 * clears it.
 */
package com.talvivel.sdk

/**
 * Cooperative text-turn cancellation owned by the caller. The request flag is
 * volatile, so it can be set from another thread.
 */
class TextTurnCancellation {
    @Volatile
    var isRequested: Boolean = false
        private set

    /** Requests that the guarded turn stop as soon as its worker can observe it. */
    fun requestCancellation() {
        isRequested = true
    }
}
