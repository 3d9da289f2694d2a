/*
 * Pairs a network handle with a function that produces a PqChannel.
 */
package com.talvivel.sdk

class LocalPqRoute(
    val networkHandle: Long,
    val create: () -> PqChannel,
)
