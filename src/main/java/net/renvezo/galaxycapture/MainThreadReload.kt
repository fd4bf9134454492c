/*
 * Runs a retire callback on the main thread for a caller on another thread, with a bounded wait.
 * An atomic WAITING/RUNNING/CANCELLED state decides whether the posted callback or the caller's
 * timeout wins, and a latch hands the result or error back.
 */
package net.renvezo.galaxycapture

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object MainThreadReload {
    private const val WAITING = 0
    private const val RUNNING = 1
    private const val CANCELLED = 2

    /**
     * Runs [retire] on the main thread. If the posted callback has not started within 750 ms it is cancelled and
     * false is returned; once it has started, the caller waits for it to finish.
     */
    fun run(main: Handler, retire: () -> Boolean): Boolean {
        // Posting and waiting from the main thread would deadlock, so the callback runs inline.
        if (Looper.myLooper() == main.looper) return retire()
        val state = AtomicInteger(WAITING)
        val complete = CountDownLatch(1)
        var retired = false
        var failure: Throwable? = null
        var interrupted = false
        val queued = main.post {
            // Does nothing if the caller already cancelled.
            if (!state.compareAndSet(WAITING, RUNNING)) return@post
            try {
                retired = retire()
            } catch (error: Throwable) {
                failure = error
            } finally {
                complete.countDown()
            }
        }
        // post fails when the looper is quitting, so nothing ran.
        if (!queued) return false
        val completed =
            try {
                complete.await(750L, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                interrupted = true
                false
            }
        // Winning the swap to CANCELLED means retire never runs and false is returned; losing
        // means it started, so the caller waits it out, retrying across interrupts.
        if (!completed && !state.compareAndSet(WAITING, CANCELLED)) {
            while (complete.count != 0L) {
                try {
                    complete.await()
                } catch (_: InterruptedException) {
                    interrupted = true
                }
            }
        }
        failure?.let {
            if (interrupted) Thread.currentThread().interrupt()
            throw it
        }
        if (interrupted) Thread.currentThread().interrupt()
        return retired
    }
}
