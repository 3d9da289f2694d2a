/*
 * One page of the chat list; nextCursor asks for the page after it and is null on the last one.
 */
package com.talvivel.sdk

import org.json.JSONArray
import org.json.JSONObject

data class ChatListPage(
    val chats: List<ChatSummary>,
    val nextCursor: String?,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("chats", JSONArray(chats.map { JSONObject().put("id", it.id).put("title", it.title).put("updatedAt", it.updatedAt) }))
        .put("nextCursor", nextCursor ?: JSONObject.NULL)
}

internal fun parseChatList(data: JSONObject): ChatListPage = try {
    val rows = data.getJSONArray("chats")
    ChatListPage(
        (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            ChatSummary(checkedThread(row.get("id") as String), row.get("title") as String, (row.get("updatedAt") as Number).toLong())
        },
        nextCursor(data),
    )
} catch (_: Exception) {
    throw TalvivelException("Компьютер прислал неверный список чатов.")
}

/** A missing or null cursor ends paging; anything else must be a valid cursor. */
internal fun nextCursor(data: JSONObject): String? =
    if (data.isNull("nextCursor")) null else checkedCursor(data.get("nextCursor") as String)
