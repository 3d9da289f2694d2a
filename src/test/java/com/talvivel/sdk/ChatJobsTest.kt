/*
 * Exercises a session's chat and review calls: threads, history, images, renaming, archiving and
 * listing through MockTalvivelSession, and reviews run in the background or in the foreground. A
 * final test pages chats and reads an image through a hand-built TalvivelTransport, showing how a
 * caller follows nextCursor until it is null and that an image reply must match its id.
 */
package com.talvivel.sdk

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @Test
    fun chatJobs(): Unit = MockTalvivelSession(reply = "ok").use { s ->
        val png = ByteArray(20) { it.toByte() }
        val a = s.newBackgroundThread(ThreadOptions(title = "Alpha"))
        val b = s.newBackgroundThread(ThreadOptions(title = "Beta"))
        s.send(a, "look", SendOptions(attachments = listOf(Attachment.png(png))))
        // openChat loads the history and makes a the current thread, which archiving it later
        // clears.
        val opened = s.openChat(a)
        assertEquals(a, s.currentThreadId)
        assertEquals(listOf("look", "ok"), opened.messages.map { it.text })
        // The attached PNG comes back byte for byte through the image id on the first message.
        assertArrayEquals(png, s.readImage(a, opened.messages[0].imageIds.single()).bytes)
        s.renameChat(b, "Gamma")
        assertEquals(setOf("Alpha", "Gamma"), s.listChats().chats.map { it.title }.toSet())
        s.archiveChat(a)
        assertNull(s.currentThreadId)
        // After archiving only b is listed for the codex harness, and a's history answers 404.
        assertEquals(listOf(b), s.listChats(null, "codex").chats.map { it.id })
        assertEquals(404, assertThrows(TalvivelException::class.java) { s.history(a) }.httpStatus)
    }

    @Test
    fun reviewJobs(): Unit = MockTalvivelSession(AccessLevel.FULL_AGENT, reply = "fine", backgroundReviews = true).use { s ->
        val t = s.newThread()
        // With backgroundReviews the review returns a turnId at once instead of a reply.
        val turnId = s.startReview(t, "check").getString("turnId")
        // The review keeps the chat busy until it finishes.
        assertEquals("thread_busy", assertThrows(TalvivelException::class.java) { s.send(t, "x") }.code)
        assertTrue(s.finishReview(t, turnId))
        assertEquals("fine", s.send(t, "x"))
        val second = s.startReview(t, null, JSONObject().put("type", "uncommittedChanges")).getString("turnId")
        s.cancelReview(t)
        // A cancelled review reports false when it is finished.
        assertFalse(s.finishReview(t, second))
        s.compactThread(t)
    }

    @Test
    fun foregroundReviewAndRules() {
        // The handler echoes the instructions option, so a foreground review's reply shows the
        // text passed to startReview.
        val handler = MockTurnHandler { MockTurnOutcome("review ${it.options.opt("instructions")}") }
        MockTalvivelSession(AccessLevel.FULL_AGENT, turnHandler = handler).use { s ->
            val t = s.newThread()
            assertEquals("review tests", s.startReview(t, "tests").getString("reply"))
            // With no review running, cancelReview fails with no_active_turn.
            assertEquals("no_active_turn", assertThrows(TalvivelException::class.java) { s.cancelReview(t) }.code)
            // Reviews need a Full Agent chat.
            val chat = s.newThread(ThreadOptions(access = AccessLevel.CHAT))
            assertThrows(AccessDeniedException::class.java) { s.startReview(chat) }
            assertEquals("harness_unavailable", assertThrows(TalvivelException::class.java) { s.listChats(null, "other") }.code)
        }
    }

    @Test
    fun pagesFollowCursorAndImageTypeMatchesId() {
        // Maps each request cursor to one chat title and the next cursor: no cursor gives Old and
        // c2, and c2 gives Older and no cursor.
        val pages = mapOf(null to ("Old" to "c2"), "c2" to ("Older" to null))
        val transport = object : TalvivelTransport {
            override val connectionState = ConnectionState.CONNECTED_RELAY
            override fun observeConnection(listener: ConnectionStateListener) = AutoCloseable {}
            // Image requests get a PNG reply whose data of 22 Base64 A characters decodes to 16
            // zero bytes; every other request is answered as a chat list page.
            override fun requestJson(path: String, body: JSONObject, timeoutMs: Int, limitBytes: Int, cancelSignal: TransportCancellation?) =
                if (path.endsWith("/image")) JSONObject().put("mediaType", "image/png").put("data", "A".repeat(22))
                else pages.getValue(body.opt("cursor") as String?).let { (title, next) ->
                    ChatListPage(listOf(ChatSummary(title.lowercase(), title, 1)), next).toJson()
                }
            override fun requestNdjsonStream(path: String, body: JSONObject, timeoutMs: Int, onDelta: TextDeltaListener?,
                cancelSignal: TransportCancellation?, onEvent: TurnEventListener?) = TODO()
            override fun close() {}
        }
        val s = TalvivelSession.fromTransport(transport)
        // generateSequence stops when nextCursor is null, so paging ends after exactly two
        // requests.
        val all = generateSequence(s.listChats()) { p -> p.nextCursor?.let { s.listChats(it) } }
        assertEquals(listOf("Old", "Older"), all.map { it.chats.single().title }.toList())
        assertArrayEquals(ByteArray(16), s.readImage("old", "a.png").bytes)
        // The reply's media type must match the image id's extension.
        assertThrows(TalvivelException::class.java) { s.readImage("old", "a.jpg") }
    }
}
