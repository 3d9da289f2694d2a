/*
 * Wraps TransportSessionClient.prepareSessionCheck as a zero-argument function that returns its
 * JSONObject handler.
 */
package com.talvivel.sdk

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

// Bound reference to TransportSessionClient.prepareSessionCheck.
private class PrepareSessionCheckReference(receiver: Any) : FunctionReferenceImpl(
    0, receiver, TransportSessionClient::class.java, "prepareSessionCheck", "prepareSessionCheck()Lkotlin/jvm/functions/Function1;", 0,
), Function0<Any?> {
    /**
     * A receiver that is not a TransportSessionClient throws ClassCastException here.
     */
    override fun invoke(): (JSONObject) -> Unit = (receiver as TransportSessionClient).prepareSessionCheck()
}
