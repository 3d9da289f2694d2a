/*
 * One page of a chat's messages with the access level the chat needs; nextCursor asks for the
 * older page and is null on the last one.
 */
package com.talvivel.sdk

import org.json.JSONArray
import org.json.JSONObject

data class ChatHistoryPage(
    val messages: List<ChatMessage>,
    val nextCursor: String?,
    val access: AccessLevel?,
) {
    /**
     * Writes the page in the same field names parseHistory reads, with absent cursor or access as
     * JSONObject.NULL so the keys stay present; each message's input items go through
     * CodexInputItem.toJson.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("messages", JSONArray(messages.map {
            JSONObject().put("id", it.id).put("role", it.role).put("text", it.text)
                .put("imageCount", it.imageCount).put("imageIds", JSONArray(it.imageIds))
                .put("audioCount", it.audioCount).put("inputItems", JSONArray(it.inputItems.map(CodexInputItem::toJson)))
        }))
        .put("nextCursor", nextCursor ?: JSONObject.NULL)
        .put("access", access?.wireName ?: JSONObject.NULL)
}

/**
 * Any missing field, wrong type or invalid cursor inside the try becomes one TalvivelException, so
 * callers see a single error for any bad reply.
 */
internal fun parseHistory(data: JSONObject): ChatHistoryPage = try {
    val rows = data.getJSONArray("messages")
    ChatHistoryPage(
        (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            // A row without imageIds or inputItems counts as having none of them.
            val images = row.optJSONArray("imageIds") ?: JSONArray()
            val items = row.optJSONArray("inputItems") ?: JSONArray()
            // imageCount falls back to the number of image ids, so a row with two ids and no count
            // reports 2; audioCount falls back to 0.
            ChatMessage(
                row.get("id") as String,
                row.get("role") as String,
                row.get("text") as String,
                row.optInt("imageCount", images.length()),
                (0 until images.length()).map { images.get(it) as String },
                row.optInt("audioCount"),
                (0 until items.length()).map { CodexInputItem.fromJson(items.getJSONObject(it)) },
            )
        },
        nextCursor(data),
        AccessLevel.fromWire(data.opt("access")),
    )
} catch (_: Exception) {
    throw TalvivelException("Компьютер прислал неверную историю чата.")
}
