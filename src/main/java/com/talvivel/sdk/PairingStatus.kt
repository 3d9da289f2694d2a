/*
 * Three possible states of a saved pairing.
 */
package com.talvivel.sdk

public enum class PairingStatus { CONNECTED, OFFLINE, REVOKED }
