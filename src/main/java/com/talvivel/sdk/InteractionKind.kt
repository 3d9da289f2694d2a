/*
 * Lists the interaction kinds with their wire strings. fromWire returns null for any unknown
 * value, null or non-string value.
 */
package com.talvivel.sdk

enum class InteractionKind(
    val wireName: String,
) {
    COMMAND("command"),
    FILE_CHANGE("file_change"),
    PERMISSIONS("permissions"),
    USER_INPUT("user_input"),
    MCP_ELICITATION("mcp_elicitation"),
    ;

    companion object {
        fun fromWire(value: Any?): InteractionKind? = entries.firstOrNull { it.wireName == value }
    }
}
