/*
 * A question the computer's agent asks the app during a turn (an approval or an input request),
 * answered through respondInteraction before expiresAt (epoch milliseconds).
 */
package com.talvivel.sdk

import org.json.JSONObject

data class CodexInteraction(
    val id: String,
    val turnId: String,
    val itemId: String?,
    val kind: InteractionKind,
    val expiresAt: Long,
    val data: JSONObject,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("turnId", turnId)
        .put("itemId", itemId ?: JSONObject.NULL)
        .put("kind", kind.wireName)
        .put("expiresAt", expiresAt)
        .put("data", JSONObject(data.toString()))

    companion object {
        private val idPattern = Regex("[A-Za-z0-9._:-]{1,128}")

        /** Fails with IllegalArgumentException for an id that no interaction can have. */
        fun checkId(id: String) = require(idPattern.matches(id))

        internal fun parse(row: JSONObject): CodexInteraction = try {
            CodexInteraction(
                (row.get("id") as String).also(::checkId),
                row.get("turnId") as String,
                if (row.isNull("itemId")) null else row.get("itemId") as String,
                requireNotNull(InteractionKind.fromWire(row.opt("kind"))),
                (row.get("expiresAt") as Number).toLong(),
                row.getJSONObject("data"),
            )
        } catch (_: Exception) {
            throw TalvivelException("Компьютер прислал неверный запрос Codex.")
        }

        internal fun list(page: JSONObject): List<CodexInteraction> {
            val rows = page.optJSONArray("interactions")
                ?: throw TalvivelException("Компьютер прислал неверный список запросов Codex.")
            return (0 until rows.length()).map { parse(rows.optJSONObject(it) ?: JSONObject()) }
        }
    }
}
