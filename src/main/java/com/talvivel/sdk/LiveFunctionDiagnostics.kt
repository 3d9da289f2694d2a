package com.talvivel.sdk

/**
 * Holds counts for live function calls, from user finals and handoffs through handler outcomes and
 * pending calls.
 */
data class LiveFunctionDiagnostics(
    val userFinals: Int,
    val handoffs: Int,
    val emptyHandoffs: Int,
    val delegatedTurns: Int,
    val toolRequests: Int,
    val rejected: Int,
    val issued: Int,
    val handlerRuns: Int,
    val succeeded: Int,
    val failed: Int,
    val withdrawn: Int,
    val pending: Int,
)
