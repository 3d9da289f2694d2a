/*
 * Builds one reply of a multiplexed relay request from decoded frames. Each frame is checked
 * against the state of the request so far. accept takes frames in arrival order and grows the
 * final JSON body until a frame marks the end. finish then parses that body and either returns it
 * or throws. Streaming requests also collect text deltas and turn events, and the events sit in a
 * bounded queue ranked by priority. When the queue fills, lower-ranked events are evicted or the
 * new event is dropped, and takeEvents hands out a batch with one warning summing up the losses.
 */
package com.talvivel.sdk

import com.talvivel.proto.TalvivelProto
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.json.JSONObject
import org.json.JSONTokener

class RelayMuxReply(
    val id: Int,
    val streaming: Boolean,
    private val limit: Int,
    private val authenticated: Boolean,
    var deadlineNanos: Long = Long.MAX_VALUE,
    val maxDeadlineNanos: Long = Long.MAX_VALUE
) {
    var startedRequest = false
    var done = false
        private set
    private val body = ByteArrayOutputStream()
    /**
     * Once this is non-null, accept ignores every later frame.
     */
    var error: TalvivelException? = null
    private var status = 0
    private var streamStarted = false
    private var streamEnding = false
    private var deltaBytes = 0
    private val deltas = StringBuilder()
    private val eventPart = ByteArrayOutputStream()
    private val events = ArrayList<QueuedEvent>()
    private var queuedBytes = 0
    private var omittedCount = 0L
    /**
     * Position in the next batch where the omission warning goes; Int.MAX_VALUE means nothing has
     * been omitted since the last batch.
     */
    private var gapIndex = Int.MAX_VALUE
    private var gapType = ""
    private var recoverInteractions = false
    private enum class Priority { OUTPUT, LIFECYCLE, CLOSED_INTERACTION, PENDING_INTERACTION }
    private class QueuedEvent(val event: TurnEvent, val bytes: Int, var priority: Priority)

    fun takeDeltas(): String = deltas.toString().also { deltas.setLength(0) }

    fun takeEvents(): List<TurnEvent> {
        if (events.isEmpty() && omittedCount == 0L) return emptyList()
        val batch = events.mapTo(ArrayList(events.size + 1)) { it.event }
        if (omittedCount > 0) {
            val payload = JSONObject()
                .put("source", "android_sdk").put("reason", "backpressure")
                .put("eventType", gapType).put("count", omittedCount)
            if (recoverInteractions) payload.put("recoverPendingInteractions", true)
            // The warning lands at the lowest position any omitted event held and names that
            // event's type.
            batch.add(gapIndex, TurnEvent.Warning("talvivel_event_omitted", payload))
            omittedCount = 0; gapIndex = Int.MAX_VALUE; recoverInteractions = false
        }
        events.clear(); queuedBytes = 0
        return batch
    }

    fun accept(frame: TalvivelProto.DecodedMuxFrame) {
        if (done || error != null) return
        when (frame.msgType) {
            TalvivelProto.MSG_RESP_HEAD, TalvivelProto.MSG_STREAM_END -> {
                streamEnding = frame.msgType == TalvivelProto.MSG_STREAM_END
                // Frame 36 ends a streaming reply and frame 32 carries a plain reply. Either is
                // refused after a status is set, and 32 is refused once a stream has started. Bits
                // 0x7C00 must be clear.
                if (status != 0 || streamEnding && !streaming ||
                    !streamEnding && streamStarted ||
                    frame.meta and 0x7C00 != 0) invalidRelayFrame()
                // The low 10 bits give the status and bit 0x8000 marks the last body frame; for
                // example, meta 0x80C8 gives status 200 with the body complete.
                status = frame.meta and 0x3FF
                if (status !in 200..599) invalidRelayFrame()
                append(frame.body, frame.meta and 0x8000 != 0)
            }
            TalvivelProto.MSG_RESP_BODY -> {
                // Continuation frames need the status frame first; meta 2 ends the body and meta 0
                // means more follows.
                if (status == 0 || frame.meta !in listOf(0, 2)) invalidRelayFrame()
                append(frame.body, frame.meta == 2)
            }
            TalvivelProto.MSG_STREAM_START -> {
                // The meta of a stream start must look like a status but is not stored, so status
                // stays 0 until the final 36 frame.
                if (!streaming || streamStarted || status != 0 || frame.meta !in 200..599) invalidRelayFrame()
                streamStarted = true
            }
            TalvivelProto.MSG_STREAM_DELTA -> {
                if (!streamStarted || status != 0) invalidRelayFrame()
                when (frame.meta) {
                    STREAM_EVENT_SINGLE -> {
                        // A single event is refused while a multi-part event is still being
                        // assembled.
                        if (eventPart.size() > 0 || frame.body.size > MAX_EVENT_BYTES) invalidRelayFrame()
                        enqueueEvent(frame.body)
                    }
                    STREAM_EVENT_PART -> {
                        if (eventPart.size() + frame.body.size > MAX_EVENT_BYTES) tooLarge()
                        eventPart.write(frame.body)
                    }
                    STREAM_EVENT_END -> {
                        if (eventPart.size() + frame.body.size > MAX_EVENT_BYTES) tooLarge()
                        eventPart.write(frame.body)
                        val bytes = eventPart.toByteArray()
                        eventPart.reset()
                        enqueueEvent(bytes)
                    }
                    0 -> {
                        // deltaBytes counts over the whole reply and takeDeltas does not reset it,
                        // so the 1 MiB cap covers the entire stream.
                        deltaBytes += frame.body.size
                        if (deltaBytes > TextReply.MAX_BYTES) tooLarge()
                        deltas.append(relayText(frame.body))
                    }
                    else -> invalidRelayFrame()
                }
            }
            else -> invalidRelayFrame()
        }
    }

    private fun enqueueEvent(bytes: ByteArray) {
        // Any parse failure, including bad UTF-8 or trailing text, becomes a relay protocol error.
        val event = TurnEvent.parse(try { relayJson(bytes) } catch (e: Exception) { invalidRelayFrame() })
        if (event is TurnEvent.InteractionRequested || event is TurnEvent.InteractionResolved) {
            // Interaction events push the deadline forward, capped at the hard
            // request deadline.
            val extended = System.nanoTime() + INTERACTION_EXTENSION_NANOS
            if (extended > deadlineNanos) deadlineNanos = minOf(maxDeadlineNanos, extended)
        }
        val priority = priorityOf(event)
        // Resolving an interaction lowers its queued request to CLOSED_INTERACTION so that
        // makeRoom may evict it; only the first matching request changes.
        if (event is TurnEvent.InteractionResolved) {
            events.firstOrNull { ((it.event as? TurnEvent.InteractionRequested)?.interaction?.id == event.id) }
                ?.priority = Priority.CLOSED_INTERACTION
        }
        // The queue is full at 512 events or when the new bytes would pass 4 MiB. If no room is
        // made, the new event is dropped and recorded at the queue's end position.
        if (events.size >= MAX_QUEUED_EVENTS || queuedBytes + bytes.size > MAX_QUEUED_EVENT_BYTES) {
            if (!makeRoom(priority, bytes.size)) return recordOmission(events.size, event)
        }
        events.add(QueuedEvent(event, bytes.size, priority)); queuedBytes += bytes.size
    }

    private fun makeRoom(priority: Priority, incomingBytes: Int): Boolean {
        // OUTPUT events never evict anything, so they are dropped whenever the queue is full.
        if (priority == Priority.OUTPUT) return false
        // Evict lower-ranked events first; closed interactions may also evict
        // each other, pending interactions are never evicted.
        val evict = ArrayList<Int>()
        var freed = 0
        for (rank in Priority.entries) {
            if (rank > priority || rank == priority && rank != Priority.CLOSED_INTERACTION) break
            for (index in events.indices) {
                if (events[index].priority != rank) continue
                evict.add(index); freed += events[index].bytes
                // When the queue is full by count only, the first candidate already passes this
                // check, so exactly one event is evicted.
                if (queuedBytes - freed + incomingBytes <= MAX_QUEUED_EVENT_BYTES) {
                    // Removing from the highest index down keeps the remaining collected indices
                    // valid.
                    evict.sortDescending()
                    for (remove in evict) recordOmission(remove, events.removeAt(remove).event)
                    queuedBytes -= freed
                    return true
                }
            }
        }
        // Nothing is removed when the candidates together cannot free enough bytes.
        return false
    }

    private fun recordOmission(index: Int, event: TurnEvent) {
        // gapType follows the omission at the lowest position, and recoverInteractions records
        // that an interaction event was lost.
        omittedCount++; if (index < gapIndex) { gapIndex = index; gapType = event.type }
        if (event is TurnEvent.InteractionRequested || event is TurnEvent.InteractionResolved)
            recoverInteractions = true
    }

    private fun priorityOf(event: TurnEvent): Priority = when {
        event is TurnEvent.InteractionRequested -> Priority.PENDING_INTERACTION
        event is TurnEvent.InteractionResolved -> Priority.CLOSED_INTERACTION
        event is TurnEvent.TurnStarted || event is TurnEvent.ItemStarted ||
            event is TurnEvent.ItemCompleted || event is TurnEvent.PlanUpdated ||
            event is TurnEvent.PatchUpdated || event is TurnEvent.DiffUpdated ||
            event is TurnEvent.ModelRerouted || event is TurnEvent.AutoApprovalReview ||
            event is TurnEvent.HookEvent || event is TurnEvent.Warning -> Priority.LIFECYCLE
        else -> Priority.OUTPUT
    }

    private fun append(bytes: ByteArray, end: Boolean) {
        // Rejects any frame that would push the body past limit. Once done is set by the end flag,
        // accept ignores later frames.
        if (bytes.size > limit - body.size()) tooLarge()
        body.write(bytes)
        done = end
    }

    fun finish(requestPath: String): JSONObject {
        if (!done) invalidRelayFrame()
        // An empty body is accepted only for failure statuses.
        val json = if (body.size() == 0 && status >= 400) JSONObject() else try {
            relayJson(body.toByteArray())
        } catch (e: Exception) {
            invalidRelayFrame()
        }
        // On a stream ending, a reply whose type is error counts as a failure even with a 2xx
        // status; for example, status 200 with type error is thrown.
        val innerFailure = if (streamEnding) json.opt("type") == "error" else false
        if (status in 200..299 && !innerFailure) {
            // A successful stream ending must have type done and either a string reply or started
            // set to true.
            if (streamEnding && (json.opt("type") != "done" ||
                    json.opt("reply") !is String && json.opt("started") != true))
                invalidRelayFrame()
            return json
        }
        // The error string comes from code for stream endings and from error otherwise.
        throw httpFailure(
            status, if (streamEnding) json.opt("code") as? String else json.opt("error") as? String, authenticated,
            json.opt("mediaType") as? String, requestPath
        )
    }

    private fun tooLarge(): Nothing =
        throw TalvivelException("Ответ компьютера слишком большой.")

    companion object {
        private const val STREAM_EVENT_SINGLE = 1
        private const val STREAM_EVENT_PART = 2
        private const val STREAM_EVENT_END = 3
        // Cap on each single or assembled event; the queue is limited separately to 512 events and
        // 4 MiB.
        private const val MAX_EVENT_BYTES = 256 * 1024
        private const val MAX_QUEUED_EVENTS = 512
        private const val MAX_QUEUED_EVENT_BYTES = 4 * 1024 * 1024
        private const val INTERACTION_EXTENSION_NANOS = 330_000_000_000L
    }
}

// Shared relay reply helpers: strict UTF-8 decoding, parsing of a single JSON object, and the
// protocol-error throw.
fun invalidRelayFrame(): Nothing =
    throw TalvivelException("Неверный формат ответа ретранслятора.", "relay_protocol_error")

/**
 * Malformed UTF-8 makes the decoder throw CharacterCodingException rather than substitute
 * characters.
 */
fun relayText(bytes: ByteArray): String =
    Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()

fun relayJson(bytes: ByteArray): JSONObject {
    val tokens = JSONTokener(relayText(bytes))
    val json = tokens.nextValue() as? JSONObject ?: invalidRelayFrame()
    // nextClean returns 0 only at the end of input, so any trailing non-space text is rejected.
    if (tokens.nextClean() != '\u0000') invalidRelayFrame()
    return json
}
