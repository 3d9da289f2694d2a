/*
 * A project folder the computer's agent knows, as /v1/projects lists it.
 */
package com.talvivel.sdk

import org.json.JSONObject

data class CodexProject(
    val name: String,
    val path: String,
) {
    companion object {
        /**
         * Reads the projects array from a reply; a missing array, a row that is not an object, or
         * a name or path that is absent or not a string fails the whole list.
         */
        internal fun list(data: JSONObject): List<CodexProject> {
            val rows = data.optJSONArray("projects") ?: invalid()
            return (0 until rows.length()).map { index ->
                val row = rows.optJSONObject(index) ?: invalid()
                CodexProject(row.opt("name") as? String ?: invalid(), row.opt("path") as? String ?: invalid())
            }
        }

        /**
         * Returns Nothing, so it can sit on the right of ?: in any expression.
         */
        private fun invalid(): Nothing = throw TalvivelException("Компьютер прислал неверный список проектов.")
    }
}
