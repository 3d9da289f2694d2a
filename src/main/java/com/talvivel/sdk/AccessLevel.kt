/*
 * Three access levels carry wire strings; fromWire maps received values to levels, which permits
 * compares by rank.
 */
package com.talvivel.sdk

public enum class AccessLevel(public val wireName: String) {
    CHAT("chat"),
    WORKSPACE("workspace"),
    FULL_AGENT("full_agent");

    // Levels are declared from least to most privileged, so declaration order decides access.
    public fun permits(required: AccessLevel): Boolean = ordinal >= required.ordinal

    public companion object {
        /**
         * Unmatched values, including null and non-strings, yield null instead of throwing.
         */
        public fun fromWire(value: Any?): AccessLevel? = entries.firstOrNull { it.wireName == value }
    }
}
