/*
 * The states a session's link to the computer reports through observeConnection.
 */
package com.talvivel.sdk

enum class ConnectionState {
    CONNECTED_LAN,
    CONNECTED_RELAY,
    RECONNECTING,
    BRIDGE_OFFLINE,
    DISCONNECTED,
    PAIRING_REVOKED,
}
