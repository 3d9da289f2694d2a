/*
 * Presents one requested live function call to a handler and lets it steer the turn only while the
 * call stays active.
 */
package com.talvivel.sdk

/** A function call handed to a [LiveFunctionHandler]; calls without a [callId] are app-owned. */
class LiveFunctionCall internal constructor(
    val id: String,
    val sessionId: String,
    val threadId: String,
    val turnId: String?,
    val callId: String?,
    val name: String,
    val arguments: Map<String, String>,
    private val active: () -> Boolean,
    private val steerTurn: (String) -> Unit,
) {
    /**
     * A null callId marks the call as app-owned; any other value marks it as CODEX.
     */
    val origin = if (callId == null) LiveCallOrigin.APP else LiveCallOrigin.CODEX
    val isCancelled: Boolean get() = !active()
    fun steer(text: String) {
        // Once the call is no longer active, steering throws TurnCancelledException instead of
        // reaching the turn.
        if (isCancelled) throw TurnCancelledException()
        steerTurn(checkedLiveText(text, 8_192))
    }
}
