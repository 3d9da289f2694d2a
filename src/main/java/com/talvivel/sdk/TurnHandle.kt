/*
 * Tracks one submitted turn: consume starts a daemon thread whose read outcome completes a private
 * future, and result, observe and isDone all read that future. Steer and cancel pass this turn's
 * cancellation token to the owning client, so they reach only this turn.
 */
package com.talvivel.sdk

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlin.concurrent.thread

/**
 * A single-use handle for one submitted turn. Collect the reply, cancel, or steer only the exact
 * turn owned by this value.
 */
class TurnHandle internal constructor(
    internal val owner: TransportSessionClient,
    val threadId: String,
    private val turn: TextTurn<String>
) {
    val clientTurnId: String get() = turn.clientTurnId
    private val completion = CompletableFuture<String>()

    val isDone: Boolean
        get() = completion.isDone

    /**
     * True only while the reply is pending, the turn's task is unfinished and no cancellation has
     * been requested.
     */
    internal val active: Boolean
        get() = !isDone && !turn.task.isDone && !turn.cancellation.isRequested

    internal fun consume(read: () -> String) {
        // Reads the turn's reply on a daemon thread and completes this handle with it.
        thread(name = "Talvivel turn events", isDaemon = true) {
            try {
                completion.complete(read())
            } catch (error: Exception) {
                completion.completeExceptionally(error)
            }
        }
    }

    @Throws(TalvivelException::class)
    fun result(): String = try {
        completion.get()
    } catch (error: ExecutionException) {
        // A TalvivelException from the reader is rethrown unchanged; any other cause becomes a
        // generic TalvivelException.
        throw error.cause as? TalvivelException
            ?: TalvivelException("Не удалось получить ответ от компьютера.")
    } catch (error: InterruptedException) {
        // Restores the interrupt flag so callers further up still see the interruption.
        Thread.currentThread().interrupt()
        throw TalvivelException("Ожидание результата прервано.")
    }

    internal fun observe(callback: (String?, Throwable?) -> Unit): AutoCloseable {
        val observation = completion.whenComplete(callback)
        // Closing cancels only the stage returned by whenComplete, leaving the completion future
        // and result untouched.
        return AutoCloseable { observation.cancel(false) }
    }

    @JvmOverloads
    @Throws(TalvivelException::class)
    fun steer(
        text: String?,
        attachments: List<Attachment> = emptyList(),
        inputItems: List<CodexInputItem> = emptyList()
    ) {
        owner.steerTurn(threadId, text, attachments, inputItems, turn.cancellation)
    }

    fun cancel() {
        owner.cancelCurrentTurn(turn.cancellation)
    }
}
