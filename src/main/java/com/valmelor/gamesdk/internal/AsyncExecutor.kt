/*
 * Runs tasks either on a shared cached thread pool, off the main thread, or by posting them to the
 * main looper's queue.
 */
package com.valmelor.gamesdk.internal

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object AsyncExecutor {

    private val ioExecutor = Executors.newCachedThreadPool()

    fun runOnIoThread(task: () -> Unit) {
        ioExecutor.execute(task)
    }

    fun runOnUiThread(task: () -> Unit) {
        Handler(Looper.getMainLooper()).post(task)
    }
}
