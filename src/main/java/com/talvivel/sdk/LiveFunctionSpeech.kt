/*
 * Callback that lets the app choose spoken text from a call's status, result and correction.
 */
package com.talvivel.sdk

/**
 * Renders the text to speak for a call from its result and an optional
 * correction; null means nothing is spoken.
 */
fun interface LiveFunctionSpeech {
    fun render(call: LiveCallStatus, result: LiveFunctionResult, correction: String?): String?
}
