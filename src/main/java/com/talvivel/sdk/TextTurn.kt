/*
 * Runs one request as a FutureTask while a producer publishes text deltas and turn events into a
 * queue capped at 64, which await drains to the listeners before returning the task's result. One
 * monitor guards the queue and every wait, and the task's done hook notifies it. prepare must run
 * before publish or await, since task is lateinit. Setting cancelling makes each check throw
 * TurnCancelledException.
 */
package com.talvivel.sdk

import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask

internal class TextTurn<T>(
    val cancellation: TextTurnCancellation,
    val isReview: Boolean = false,
) {
    val clientTurnId: String = UUID.randomUUID().toString(); val signal: TransportCancellation = TransportCancellation()
    lateinit var task: FutureTask<T>
        private set
    var thread: String? = null
    @Volatile var cancelling = false
    var finished = false
    var interruptPending = false
    private val monitor = Object()
    private val events = ArrayDeque<Event>()

    fun prepare(request: () -> T) {
        task = object : FutureTask<T>(Callable(request)) {
            override fun done() { synchronized(monitor) { monitor.notifyAll() } }
        }
    }

    fun check() { if (cancelling) throw TurnCancelledException() }
    fun checkAdmission() {
        check()
        if (cancellation.isRequested) throw TurnCancelledException()
    }

    fun publish(text: String) = enqueue(Event.Text(text))

    fun publishEvent(event: TurnEvent) = enqueue(Event.Turn(event))

    // Пока в очереди 64 события, отправитель ждёт, если задача ещё не завершена.
    private fun enqueue(event: Event) = synchronized(monitor) {
        while (events.size >= 64 && !task.isDone) { check(); monitor.wait() }
        // Events that arrive after the task is done are dropped, and notifyAll wakes a consumer
        // waiting for data.
        check(); if (!task.isDone) events.addLast(event); monitor.notifyAll()
    }

    fun await(listener: TextDeltaListener?, eventListener: TurnEventListener?): T {
        while (true) {
            val event = synchronized(monitor) {
                while (events.isEmpty() && !task.isDone) monitor.wait()
                // A null poll means the queue is empty and the task has finished, which ends the
                // loop; task.get then returns the result or rethrows the request's failure.
                check(); events.pollFirst().also { monitor.notifyAll() }
            } ?: break
            when (event) {
                is Event.Text -> listener?.onDelta(event.delta)
                is Event.Turn -> eventListener?.onEvent(event.event)
            }
        }
        return task.get()
    }

    private sealed class Event {
        data class Text(val delta: String) : Event()
        data class Turn(val event: TurnEvent) : Event()
    }
}
