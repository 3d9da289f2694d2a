package com.talvivel.sdk

/**
 * Declared as a fun interface, so a lambda can implement its single onCall callback.
 */
fun interface LiveCallListener {
    fun onCall(status: LiveCallStatus)
}
