/*
 * Exercises live calls on MockTalvivelSession: startLive opens a live thread and makes it current,
 * text and speech build a transcript, and the voice catalog can be switched. LiveFunctions
 * handlers are attached through LiveStartOptions. The session runs enqueued calls in the
 * background and reports their progress to observeCalls listeners, so results are polled with
 * await. Each test closes its own session through use.
 */
package com.talvivel.sdk

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveJobsTest {
    /**
     * A minimal SDP offer with a single audio line; liveCallRoundTrip expects startLive to return
     * this same text as its answer.
     */
    private val offer = "v=0\r\nm=audio 9 RTP/AVP 0\r\n"
    private val id = UUID.randomUUID().toString()

    /**
     * Polls value every 5 ms and returns its first non-null result. After 5 seconds it throws
     * AssertionError, so a background result that never arrives fails the test instead of hanging
     * it.
     */
    private fun <T : Any> await(value: () -> T?): T {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        while (System.nanoTime() < end) { value()?.let { return it }; Thread.sleep(5) }
        throw AssertionError("timed out")
    }

    @Test
    fun liveCallRoundTrip() = MockTalvivelSession().use { s ->
        assertEquals(offer, s.startLive(id, offer))
        // The thread opened by startLive keys the spoken phrases, the function calls and their
        // results.
        val thread = s.currentThreadId!!
        s.appendLiveText(id, "Hello", "user")
        s.speakLive(id, "Hi there")
        assertEquals(listOf("Hi there"), s.spokenLivePhrases(thread))
        // The transcript keeps call order: the appended user text first, then the spoken phrase as
        // the assistant line.
        assertEquals(listOf("user" to "Hello", "assistant" to "Hi there"), s.stopLive(id)!!.map { it.role to it.text })
        assertEquals(listOf("maple", "juniper"), s.voiceCatalog().voices.map { it.voice })
        s.selectVoice("juniper")
        assertEquals("juniper", s.voiceCatalog().currentVoice)
    }

    @Test
    fun liveRules() = MockTalvivelSession().use { s ->
        s.startLive(id, offer)
        // While a live call holds the thread, an ordinary send on it is refused with code
        // thread_busy.
        assertEquals("thread_busy", assertThrows(TalvivelException::class.java) { s.send(s.currentThreadId!!, "hi") }.code)
        val lines = s.stopLive(id)
        // A second stopLive on a stopped call returns the same transcript again rather than
        // failing.
        assertEquals(lines, s.stopLive(id))
        assertEquals("live_inactive", assertThrows(TalvivelException::class.java) { s.speakLive(id, "late") }.code)
        // An unknown voice name is refused with HTTP status 400 rather than a session error code.
        assertEquals(400, assertThrows(TalvivelException::class.java) { s.selectVoice("nope") }.httpStatus)
    }

    @Test
    fun liveFunctionCallsReachApp() = MockTalvivelSession().use { s ->
        val fns = LiveFunctions()
        // The handler echoes the city argument back, so the test can tell which call produced a
        // result.
        fns.register("weather", "Weather", mapOf("city" to "City")) {
            LiveFunctionResult.success(JSONObject().put("city", it.arguments["city"]))
        }
        // Listeners may be called from the background worker while the test thread reads, hence a
        // copy-on-write list.
        val seen = CopyOnWriteArrayList<LiveCallStatus>()
        fns.observeCalls { seen += it }
        s.startLive(id, offer, LiveStartOptions(liveFunctions = fns))
        val thread = s.currentThreadId!!
        // Simulates the computer asking for a function during the call; the returned id is used to
        // look up its result.
        val call = s.enqueueLiveFunctionCall(thread, "weather", mapOf("city" to "Oslo"))
        val result = await { s.liveFunctionResult(thread, call) }
        assertEquals("Oslo", result.getJSONObject("structuredContent").getString("city"))
        await { seen.firstOrNull { it.delivery == LiveCallDelivery.CONFIRMED } }
        val local = CountDownLatch(1)
        // An app-side invoke of the same function; the latch opens only for the Rome result.
        fns.invoke("weather", mapOf("city" to "Rome")) { if (it.structuredContent?.opt("city") == "Rome") local.countDown() }
        assertTrue(local.await(5, TimeUnit.SECONDS))
        val stats = fns.diagnostics()
        // After both the enqueued and the local call, diagnostics are expected to show one issued
        // call, one handler run and one success.
        assertEquals(listOf(1, 1, 1), listOf(stats.issued, stats.handlerRuns, stats.succeeded))
    }

    @Test
    fun liveFunctionRules() = MockTalvivelSession().use { s ->
        val fns = LiveFunctions()
        // release is never counted down, so the slow handler stays blocked and never reaches
        // runs++.
        val release = CountDownLatch(1)
        var runs = 0
        fns.register("slow", "Slow") { release.await(); runs++; LiveFunctionResult.failure("late") }
        fns.register("quick", "Quick") { runs++; LiveFunctionResult.failure("ran") }
        // Before any live call is started, invoking a function is refused with code live_inactive.
        assertEquals("live_inactive", assertThrows(TalvivelException::class.java) { fns.invoke("quick") }.code)
        val seen = CopyOnWriteArrayList<LiveCallStatus>()
        fns.observeCalls { seen += it }
        s.startLive(id, offer, LiveStartOptions(liveFunctions = fns))
        val thread = s.currentThreadId!!
        // quick declares no parameters, so an unexpected argument is rejected before its handler
        // runs.
        assertThrows(IllegalArgumentException::class.java) { fns.invoke("quick", mapOf("x" to "1")) }
        fns.disable("quick")
        val off = s.enqueueLiveFunctionCall(thread, "quick")
        // A call to a disabled function is answered with a failure result carrying this message,
        // and its handler is not run.
        assertEquals("Function disabled or arguments invalid", await { s.liveFunctionResult(thread, off) }.getString("errorMessage"))
        val slow = s.enqueueLiveFunctionCall(thread, "slow")
        // Steering and cancelling are done only once the slow call reports RUNNING, so both act on
        // a call in progress.
        await { seen.firstOrNull { it.id == slow && it.state == LiveCallState.RUNNING } }
        fns.steer(slow, "Faster")
        assertEquals(listOf("Faster"), s.steeredLiveTexts(thread))
        assertTrue(fns.cancel(slow))
        assertFalse(await { s.liveFunctionResult(thread, slow) }.getBoolean("success"))
        // Zero runs: quick was disabled or rejected each time it was called, and slow was
        // cancelled while blocked.
        assertEquals(0, runs)
    }
}
