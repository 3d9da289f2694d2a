/*
 * Checks the catalog calls (projects, skills, collaboration modes, models) and the workspace file
 * calls against MockTalvivelSession, including their access rules and error statuses. Most tests
 * build a FULL_AGENT mock over five fixed files whose contents equal their paths, with a turn
 * handler that replies with the model and effort it received, so a reply shows which selection
 * reached the computer.
 */
package com.talvivel.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogWorkspaceTest {
    /**
     * Each file's bytes are its own path, so reading docs/b.md returns the text docs/b.md.
     */
    private val files = listOf("docs/a.txt", "docs/b.md", "docs/c.txt", "docsx/d.txt", ".env")
        .associateWith { it.toByteArray() }

    private fun session() = MockTalvivelSession(AccessLevel.FULL_AGENT, workspaceFiles = files,
        turnHandler = { MockTurnOutcome("${it.options.opt("model")}/${it.options.opt("effort")}") })

    @Test
    fun catalogsAndModelChoiceReachComputer(): Unit = session().use { s ->
        assertEquals(emptyList<CodexProject>(), s.listProjects())
        assertEquals(0, s.skills().length())
        assertEquals(0, s.collaborationModes().length())
        val catalog = s.modelCatalog()
        assertEquals(listOf("mock"), catalog.models.map { it.id })
        assertEquals(TextModelDefaults("mock", "medium"), catalog.defaults)
        val thread = s.newThread(ThreadOptions(selection = TextModelSelection("mock", "medium")))
        // The send option overrides the thread's medium effort, so the reply reads mock/high.
        assertEquals("mock/high", s.send(thread, "hi", SendOptions(TextModelSelection("mock", "high"))))
    }

    @Test
    fun catalogRules() {
        MockTalvivelSession().use { s ->
            assertThrows(AccessDeniedException::class.java) { s.listProjects() }
            assertThrows(AccessDeniedException::class.java) { s.skills() }
            // Asking for the model catalog under another name yields status 503.
            assertEquals(503, assertThrows(TalvivelException::class.java) { s.modelCatalog("other") }.httpStatus)
        }
    }

    @Test
    fun workspaceFilesRoundTrip(): Unit = session().use { s ->
        val thread = s.newThread(ThreadOptions(access = AccessLevel.WORKSPACE))
        // .env is left out of the default listing; it shows up only when the fourth argument is
        // true, as workspaceRules checks.
        assertEquals(listOf("docs/a.txt", "docs/b.md", "docs/c.txt", "docsx/d.txt"),
            s.listWorkspaceFiles(thread).files.map { it.path })
        val file = s.readWorkspaceFile(thread, "docs/b.md")
        assertEquals("docs/b.md", String(file.bytes))
        assertEquals("text/markdown", file.mediaType)
        s.setWorkspaceFile(thread, "docs/b.md", null)
        // Writing null deletes the file, so the mock's store keeps every key except docs/b.md.
        assertEquals(files.keys - "docs/b.md", s.readMockWorkspaceFiles(thread).keys)
        assertThrows(TalvivelException::class.java) { s.openOnComputer(thread) }
    }

    @Test
    fun workspaceRules(): Unit = session().use { s ->
        val thread = s.newThread(ThreadOptions(access = AccessLevel.WORKSPACE))
        // With a limit of 2 the listing stops after the first two docs files in order and marks
        // the page truncated.
        val page = s.listWorkspaceFiles(thread, "docs", 2)
        assertEquals(listOf("docs/a.txt", "docs/b.md"), page.files.map { it.path })
        assertTrue(page.truncated)
        assertEquals(listOf(".env", "docs/a.txt"), s.listWorkspaceFiles(thread, null, 2, true).files.map { it.path })
        assertEquals(404, assertThrows(TalvivelException::class.java) { s.listWorkspaceFiles(thread, "none") }.httpStatus)
        assertThrows(TalvivelException::class.java) { s.listWorkspaceFiles(thread, null, 0) }
        val old = s.readWorkspaceFile(thread, "docs/a.txt")
        // An unchanged sha256 gives null; after the write the same hash returns the new content.
        assertNull(s.readWorkspaceFileIfChanged(thread, "docs/a.txt", old.sha256))
        s.setWorkspaceFile(thread, "docs/a.txt", "new".toByteArray())
        assertEquals("new", String(s.readWorkspaceFileIfChanged(thread, "docs/a.txt", old.sha256)!!.bytes))
        assertThrows(AccessDeniedException::class.java) { s.listWorkspaceFiles(s.newThread(ThreadOptions(access = AccessLevel.CHAT))) }
    }
}
