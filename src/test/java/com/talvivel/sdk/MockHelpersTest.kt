/*
 * Checks two test helpers of MockTalvivelSession. setConnectionState moves the session between
 * states, and requests and observers follow each change. A MockTurnHandler outcome is passed
 * through send to the app: the reply, deltas, events, workspace file changes, or a thrown error.
 */
package com.talvivel.sdk

import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MockHelpersTest {
    @Test
    fun connectionStateDrivesSession() {
        val session = MockTalvivelSession()
        val seen = CopyOnWriteArrayList<ConnectionState>()
        // Registration delivers the current state at once, which is why the expected list starts
        // with CONNECTED_RELAY.
        session.observeConnection { seen += it }
        session.setConnectionState(ConnectionState.BRIDGE_OFFLINE)
        assertEquals(ConnectionState.BRIDGE_OFFLINE, session.connectionState)
        // While the bridge is offline, requests fail with BridgeOfflineException.
        assertThrows(BridgeOfflineException::class.java) { session.listChats() }
        session.setConnectionState(ConnectionState.CONNECTED_LAN)
        session.newThread(ThreadOptions(title = "Back"))
        assertEquals(listOf("Back"), session.listChats().chats.map { it.title })
        // A revocation retires the session for good: later requests and states change nothing.
        session.setConnectionState(ConnectionState.PAIRING_REVOKED)
        assertThrows(PairingRevokedException::class.java) { session.listChats() }
        // A revocation also clears the granted access level.
        assertNull(session.grantedAccess)
        session.setConnectionState(ConnectionState.CONNECTED_LAN)
        assertEquals(ConnectionState.PAIRING_REVOKED, session.connectionState)
        assertThrows(PairingRevokedException::class.java) { session.listChats() }
        // Exactly four states are seen: the CONNECTED_LAN set after the revocation is not
        // reported.
        assertEquals(
            listOf(ConnectionState.CONNECTED_RELAY, ConnectionState.BRIDGE_OFFLINE,
                ConnectionState.CONNECTED_LAN, ConnectionState.PAIRING_REVOKED),
            seen,
        )
    }

    @Test
    fun turnHandlerOutcomeReachesApp() {
        // Text "fail" throws a rate-limit error. Any other text is echoed, writes notes/new.txt,
        // deletes old.txt and emits a plan delta naming the thread's access level.
        val handler = MockTurnHandler { request ->
            if (request.text == "fail") throw TalvivelException("Лимит", "codex_rate_limited")
            MockTurnOutcome(
                "echo ${request.text}",
                updatedFiles = mapOf("notes/new.txt" to "new".toByteArray()),
                deletedPaths = listOf("old.txt"),
                events = listOf(TurnEvent.PlanDelta("plan-1", "step ${request.threadAccess.wireName}")),
            )
        }
        MockTalvivelSession(AccessLevel.WORKSPACE, workspaceFiles = mapOf("old.txt" to "x".toByteArray()), turnHandler = handler).use { session ->
            val thread = session.newThread(ThreadOptions(access = AccessLevel.WORKSPACE))
            val events = CopyOnWriteArrayList<TurnEvent>()
            val deltas = StringBuilder()
            // The reply reaches the app three ways: as the return value, as onDelta text and as a
            // MessageDelta event.
            val reply = session.send(thread, "hi", SendOptions(onEvent = { events += it }), onDelta = { deltas.append(it) })
            assertEquals("echo hi", reply)
            assertEquals("echo hi", deltas.toString())
            assertEquals(TurnEvent.PlanDelta("plan-1", "step workspace"), events.filterIsInstance<TurnEvent.PlanDelta>().single())
            assertEquals("echo hi", events.filterIsInstance<TurnEvent.MessageDelta>().single().delta)
            // After the turn, old.txt is gone and only the handler's new file is left.
            assertEquals(mapOf("notes/new.txt" to "new"), session.readMockWorkspaceFiles(thread).mapValues { String(it.value) })
            val failure = assertThrows(TalvivelException::class.java) { session.send(thread, "fail") }
            assertEquals("codex_rate_limited", failure.code)
            // The failed turn adds nothing to history, which still holds only the first user and
            // assistant pair.
            assertEquals(listOf("user", "assistant"), session.history(thread).messages.map { it.role })
        }
    }
}
