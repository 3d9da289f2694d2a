/*
 * A skill or mention reference that converts to and from a three-key JSON object. The init block
 * checks every instance, so fromJson gets the same checks. fromJson also rejects an unknown type
 * string or any extra key.
 */
package com.talvivel.sdk

import org.json.JSONObject

data class CodexInputItem(
    val type: CodexInputKind,
    val name: String,
    val path: String
) {
    init {
        // Blank values fail here with IllegalArgumentException before either checkText call runs.
        require(name.isNotBlank() && path.isNotBlank())
        checkText(name, 256, false)
        checkText(path, 4_096, false)
    }

    fun toJson(): JSONObject = JSONObject()
        .put("type", type.wireName)
        .put("name", name)
        .put("path", path)

    companion object {
        internal fun fromJson(row: JSONObject): CodexInputItem {
            // Compares wireName with the raw "type" value, so a missing or non-matching type
            // throws IllegalArgumentException.
            val type = requireNotNull(
                enumValues<CodexInputKind>().firstOrNull { it.wireName == row.opt("type") }
            )
            // Only "type", "name" and "path" are allowed in the row
            require(row.length() == 3)
            return CodexInputItem(
                type,
                requireNotNull(row.opt("name") as? String),
                requireNotNull(row.opt("path") as? String)
            )
        }
    }
}
