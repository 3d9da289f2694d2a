/*
 * Codex input kinds; wireName is the JSON "type" value that CodexInputItem.fromJson matches.
 */
package com.talvivel.sdk

enum class CodexInputKind(val wireName: String) {
    SKILL("skill"),
    MENTION("mention")
}
