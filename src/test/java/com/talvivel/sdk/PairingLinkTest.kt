package com.talvivel.sdk

import android.content.Context
import java.io.File
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 1-7 against the relay and bridge stand-in, and jobs 11 and 13 over the link. */
@RunWith(RobolectricTestRunner::class)
class PairingLinkTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val relay = LinkRelay.relay

    /**
     * Pairs with WORKSPACE access through the relay's invitation link; onSas receives the short
     * authentication string shown to the user.
     */
    private fun pairByLink(onSas: (String) -> Unit = {}) =
        TalvivelSession.pair(relay.invitation(), context, access = AccessLevel.WORKSPACE, onSas = onSas)

    @Test
    fun pairsFromLinkWithMatchingSasAndChatsOverTheLink() {
        var sas: String? = null
        pairByLink { sas = it }.let { session ->
            assertEquals(relay.lastPairingSas, sas)
            val thread = session.newThread(ThreadOptions(title = "Link"))
            val deltas = StringBuilder()
            assertEquals("Готово", session.send(thread, "Hi", onDelta = { deltas.append(it) }))
            assertEquals("Готово", deltas.toString())
            // The check looks for the matching chat and tolerates any other chats the list holds.
            assertTrue(session.listChats().chats.any { it.id == thread && it.title == "Link" })
            session.detach()
        }
    }

    @Test
    fun pairsFromTypedCodeAtTheRelay() {
        var sas: String? = null
        TalvivelSession.pairCode(relay.newPairCode(), context, onSas = { sas = it }, relayUrl = relay.relayUrl).let { session ->
            assertEquals(relay.lastPairingSas, sas)
            assertEquals(PairingStatus.CONNECTED, session.verifyPairing())
            session.detach()
        }
        // A redeemed code is spent, and an unknown one is refused by the relay.
        assertThrows(InvalidInvitationException::class.java) {
            TalvivelSession.pairCode("000-000-000", context, relayUrl = relay.relayUrl)
        }
    }

    @Test
    fun anInvitationGivenWithACodePairsAsAnInvitation() {
        val identity = ProjectIdentity.forApp(context, null, context.packageName)
        val pairing = RelayPairing(context, identity.appId, PairingVault.forApp(context, identity.appId))
        var sas: String? = null
        // Given both an invitation and a code, the invitation path is taken: onSas is never
        // called, and the pairing still connects.
        pairing.pair(PairingInvitation.parse(relay.invitation()), "123-456-789", identity, onSas = { sas = it }).let { session ->
            assertNull(sas)
            assertEquals(PairingStatus.CONNECTED, session.verifyPairing())
            session.detach()
        }
    }

    @Test
    fun malformedCodeIsRefusedBeforeAnyVaultWork() {
        assertThrows(InvalidInvitationException::class.java) {
            TalvivelSession.pairCode("123.456.789", context, relayUrl = relay.relayUrl)
        }
        // The dotted code is refused as malformed, and no file appears under noBackupFilesDir.
        assertTrue(context.noBackupFilesDir.listFiles().isNullOrEmpty())
    }

    @Test
    fun restoresTheSavedPairingAndForgetsIt() {
        // With no saved pairing, restore returns null rather than throwing.
        assertNull(TalvivelSession.restore(context))
        pairByLink().detach()
        val restored = TalvivelSession.restore(context)!!
        assertEquals(PairingStatus.CONNECTED, restored.verifyPairing())
        restored.detach()
        TalvivelSession.forget(context)
        assertNull(TalvivelSession.restore(context))
        // A second forget, with nothing saved, must not throw.
        TalvivelSession.forget(context)
    }

    @Test
    fun damagedVaultRecordIsReportedNotTrusted() {
        pairByLink().detach()
        val record = File(context.noBackupFilesDir, "talvivel-pairing-v2.${context.packageName.lowercase()}.bin")
        // Changes the record's last byte, so restore must throw rather than return a session built
        // from altered data.
        record.writeBytes(record.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertThrows(TalvivelException::class.java) { TalvivelSession.restore(context) }
    }

    @Test
    fun observeConnectionFollowsTheLink() {
        val states = LinkedBlockingQueue<ConnectionState>()
        pairByLink().let { session ->
            session.observeConnection { states += it }.use {
                // poll returns null after 10 seconds, so a missing state fails the assertion
                // instead of blocking.
                fun next() = states.poll(10, TimeUnit.SECONDS)
                assertEquals(ConnectionState.CONNECTED_RELAY, next())
                relay.dropConnections()
                // Dropping connections is reported as RECONNECTING, and then CONNECTED_RELAY once
                // the link is back.
                assertEquals(ConnectionState.RECONNECTING, next())
                assertEquals(ConnectionState.CONNECTED_RELAY, next())
                relay.setBridgeOnline(false)
                assertEquals(ConnectionState.RECONNECTING, next())
                relay.dropConnections()
                // With the bridge offline, a drop first shows RECONNECTING and only then
                // BRIDGE_OFFLINE.
                assertEquals(ConnectionState.BRIDGE_OFFLINE, next())
                relay.setBridgeOnline(true)
                assertEquals(PairingStatus.CONNECTED, session.verifyPairing())
                assertEquals(ConnectionState.CONNECTED_RELAY, next())
                relay.revokeAll()
                // Revocation ends the sequence, and afterwards the saved pairing can no longer be
                // restored.
                assertEquals(ConnectionState.PAIRING_REVOKED, next())
            }
        }
        assertNull(TalvivelSession.restore(context))
    }

    @Test
    fun verifiesRaisesAccessAndDisconnects() {
        val session = pairByLink()
        assertEquals(PairingStatus.CONNECTED, session.verifyPairing())
        var sas: String? = null
        // Raising access runs another SAS confirmation, matching the relay's latest SAS, and
        // returns the level granted.
        assertEquals(AccessLevel.FULL_AGENT, session.requestAccess(AccessLevel.FULL_AGENT) { sas = it })
        assertEquals(relay.lastPairingSas, sas)
        assertEquals("mock", session.capabilities().bridgeVersion)
        session.disconnect()
        assertEquals(ConnectionState.DISCONNECTED, session.connectionState)
    }

    @Test
    fun opensChatOnComputerOverTheLink() {
        val session = pairByLink()
        session.openOnComputer(session.newThread())
        // Opening an unknown thread id on the computer is refused with HTTP status 404.
        assertEquals(404, assertThrows(TalvivelException::class.java) { session.openOnComputer(UUID.randomUUID().toString()) }.httpStatus)
        session.detach()
    }

    @Test
    fun cancelStopsBackgroundReviewOverTheLink() {
        val session = TalvivelSession.pair(relay.invitation(), context, access = AccessLevel.FULL_AGENT)
        val thread = session.newThread(ThreadOptions(access = AccessLevel.FULL_AGENT))
        // The review runs in the background on the simulated computer; its turnId lets the test
        // ask the computer about it later.
        val turnId = session.startReview(thread, "check").getString("turnId")
        assertNotNull(session.captureCurrentTurnCancellation())
        session.cancelCurrentTurn()
        // finishReview returns false because the cancel already stopped this review.
        assertFalse(LinkRelay.computer.finishReview(thread, turnId))
        session.detach()
    }

    @Test
    fun wrapsAnAppsOwnTransport() {
        // fromTransport needs no pairing: the session uses the given MockTransport, whose reply is
        // own.
        TalvivelSession.fromTransport(MockTransport(AccessLevel.CHAT, "own", emptyMap(), null, false, null)).let { session ->
            assertEquals("own", session.send(session.newThread(), "Hi"))
        }
    }
}
