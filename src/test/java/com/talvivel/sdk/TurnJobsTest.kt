/*
 * Drives turns on a FULL_AGENT MockTalvivelSession through one shared handler: result handles from
 * startTurn, events and deltas, steering, cancellation and interaction requests. Text "wait"
 * counts down started and then spins, so a test can steer or cancel the turn while it runs. Each
 * test closes its own session through use.
 */
package com.talvivel.sdk

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TurnJobsTest {
    /**
     * Counted down by the first "wait" turn; JUnit creates a new instance for each test, so each
     * test gets a fresh latch.
     */
    private val started = CountDownLatch(1)

    // "wait" blocks until steered or cancelled; the reply is built from text, steers and answers.
    private val handler = MockTurnHandler { req ->
        if (req.text == "wait") {
            started.countDown()
            while (req.steers.isEmpty() && !req.isCancelled) Thread.sleep(5)
        }
        // Joins the decision of each interaction response; for one accepted command, "run" becomes
        // "re runaccept".
        val answers = req.interactionResponses.values.joinToString { it.optString("decision") }
        // The first steer's text wins; with no steers, the reply is "re ", then the text, then the
        // joined decisions.
        MockTurnOutcome(req.steers.firstOrNull()?.optString("text") ?: "re ${req.text}$answers",
            events = listOf(TurnEvent.PlanDelta("p", req.text)))
    }

    private fun session() = MockTalvivelSession(AccessLevel.FULL_AGENT, turnHandler = handler)

    private fun await() = assertTrue(started.await(5, TimeUnit.SECONDS))

    @Test
    fun turnJobs(): Unit = session().use { s ->
        val bg = s.newBackgroundThread()
        // A background thread does not become current; only newThread sets currentThreadId.
        assertNull(s.currentThreadId)
        val t = s.newThread()
        assertEquals(t, s.currentThreadId)
        val deltas = StringBuilder()
        val events = CopyOnWriteArrayList<TurnEvent>()
        val handle = s.startTurn(t, "hi", SendOptions(onEvent = { events += it }), onDelta = { deltas.append(it) })
        assertEquals("re hi", handle.result())
        assertEquals("re hi", deltas.toString())
        // The first event is TurnStarted, carrying the handle's client turn id.
        assertEquals(handle.clientTurnId, (events.first() as TurnEvent.TurnStarted).turnId)
        assertEquals("hi", events.filterIsInstance<TurnEvent.PlanDelta>().single().delta)
        assertEquals("re yo", s.send(bg, "yo"))
        val steered = s.startTurn(t, "wait")
        await()
        // The steer ends the handler's wait loop, and its text becomes the reply.
        s.steerTurn(t, "change course", emptyList())
        assertEquals("change course", steered.result())
    }

    @Test
    fun cancelledTurns(): Unit = session().use { s ->
        val t = s.newThread()
        // With no turn running, there is no cancellation to capture.
        assertNull(s.captureCurrentTurnCancellation())
        val first = s.startTurn(t, "wait")
        await()
        s.cancelCurrentTurn()
        assertThrows(TurnCancelledException::class.java) { first.result() }
        val second = s.startTurn(s.newThread(), "wait")
        // The started latch is already at zero, so nothing waits here. The wait loop ends on
        // cancellation whether the cancel comes before or during the handler.
        s.captureCurrentTurnCancellation()!!.run()
        assertThrows(TurnCancelledException::class.java) { second.result() }
    }

    @Test
    fun interactionJobs(): Unit = session().use { s ->
        val t = s.newThread()
        // The interaction is queued before the turn, and the turn then announces it with
        // InteractionRequested.
        val id = s.enqueueInteraction(t, InteractionKind.COMMAND, JSONObject().put("command", "ls"))
        val asked = CountDownLatch(1)
        val handle = s.startTurn(t, "run", SendOptions(onEvent = { if (it is TurnEvent.InteractionRequested) asked.countDown() }))
        assertTrue(asked.await(5, TimeUnit.SECONDS))
        val pending = s.pendingInteractions(t).single()
        assertEquals(id, pending.id)
        // The pending interaction is tied to the turn through the handle's client turn id.
        assertEquals(handle.clientTurnId, pending.turnId)
        // Filtering by id returns the same entry with the same expiry.
        assertEquals(pending.expiresAt, s.pendingInteractions(t, id).single().expiresAt)
        // Only offered decisions are accepted.
        val unoffered = InteractionResponse.CommandDecision("acceptForSession")
        assertThrows(InvalidInteractionResponseException::class.java) { s.respondInteraction(t, id, unoffered) }
        s.respondInteraction(t, id, InteractionResponse.CommandDecision("accept"))
        assertEquals("re runaccept", handle.result())
        // Once the turn has finished, the answered interaction is expired, and even a Cancel is
        // refused.
        assertThrows(InteractionExpiredException::class.java) { s.respondInteraction(t, id, InteractionResponse.Cancel) }
    }
}
