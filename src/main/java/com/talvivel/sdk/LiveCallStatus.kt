package com.talvivel.sdk

/** A live function call that is still accounted for by the session. */
data class LiveCallStatus(
    val id: String,
    val sessionId: String,
    val name: String,
    val origin: LiveCallOrigin,
    val turnId: String?,
    val callId: String?,
    val state: LiveCallState,
    val delivery: LiveCallDelivery,
)
