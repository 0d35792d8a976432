package network.handsoff.phone.calls

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Runs submitted jobs in order on one daemon thread. At most [capacity] jobs may wait; further
 * submits are dropped. A job whose key is already waiting is not queued a second time.
 */
class ReportWorker(
    private val onError: (Throwable) -> Unit = {},
    name: String = "hon-report",
    /** Queued-task cap. */
    val capacity: Int = CAPACITY,
    private val onDropped: (String?) -> Unit = {},
) {
    // Counts accepted jobs not yet started; running jobs are no longer counted.
    private var waiting = 0
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, name).apply { isDaemon = true }
    }

    // Guards [waiting] and [waitingKeys]; the executor itself is touched outside this lock.
    private val gate = Any()
    private val waitingKeys = HashSet<String>()

    /** Jobs accepted but not yet started. */
    fun queued(): Int = synchronized(gate) { waiting }

    fun submit(key: String? = null, job: () -> Unit): Future<*> {
        synchronized(gate) {
            // A job with the same key is already waiting.
            if (key != null && key in waitingKeys) return CompletableFuture.completedFuture(Unit)
            // A full queue rejects the job and hands back a cancelled future.
            if (waiting >= capacity) {
                // A failing drop callback must not stop the submit from returning.
                runCatching { onDropped(key) }
                // Cancelled before return, so a caller can tell a dropped job from an accepted
                // one.
                return CompletableFuture<Unit>().apply { cancel(false) }
            }
            waiting += 1
            if (key != null) waitingKeys += key
        }
        return executor.submit {
            // Leave the waiting count first, then run the job; failures go to [onError], and a
            // failing error handler is ignored so the worker thread keeps running.
            synchronized(gate) {
                // Leaving the count before the job runs lets a job with the same key be queued
                // again while this one runs.
                waiting -= 1
                if (key != null) waitingKeys -= key
            }
            try {
                job()
            } catch (e: Throwable) {
                // A failing error handler is ignored so the worker thread keeps running.
                runCatching { onError(e) }
            }
            Unit
        }
    }

    companion object {
        const val CAPACITY = 64
    }
}
