/*
 * Puts a time limit on blocking socket work. within schedules a socket close on a shared daemon
 * timer and runs the block. If the block ends first, the close is cancelled. Otherwise the socket
 * closes, so a stuck read or write usually fails with an I/O error.
 */
package com.talvivel.sdk

import java.io.IOException
import java.net.Socket
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

internal object RelayIo {
    val timer = ScheduledThreadPoolExecutor(2, ThreadFactory { task ->
        Thread(task, "Talvivel relay I/O deadline").apply { isDaemon = true }
    }).apply { removeOnCancelPolicy = true }

    fun <T> within(socket: Socket, ms: Int, block: () -> T): T {
        val timeout = timer.schedule(Runnable {
            try {
                socket.close()
            } catch (_: IOException) {
            }
        }, ms.toLong(), TimeUnit.MILLISECONDS)
        try {
            return block()
        } finally {
            // false lets a close that has already started finish.
            timeout.cancel(false)
        }
    }
}
