package com.talvivel.sdk

/**
 * Seven values. The code does not enforce any order of transitions between them.
 */
enum class LiveCallState {
    RECEIVED,
    RUNNING,
    CANCELLING,
    SUCCEEDED,
    FAILED,
    CANCELLED,
    EXPIRED,
}
