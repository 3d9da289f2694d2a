/*
 * Smoke-tests MockTalvivelSession with a fixed reply. One send on a titled thread is checked
 * against the chat list and a two-message history.
 */
package com.talvivel.sdk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MockSessionTest {
    @Test
    fun listsChatsAndSendsTurn() {
        MockTalvivelSession(reply = "Готово").use { session ->
            val thread = session.newThread(ThreadOptions(title = "Plan"))
            val deltas = StringBuilder()
            assertEquals("Готово", session.send(thread, "Hi", onDelta = { deltas.append(it) }))
            val chats = session.listChats()
            assertEquals(listOf("Plan"), chats.chats.map { it.title })
            // The listed chat's id is the id that newThread returned.
            assertEquals(thread, chats.chats.single().id)
            assertEquals(listOf("user", "assistant"), session.history(thread).messages.map { it.role })
        }
    }
}
