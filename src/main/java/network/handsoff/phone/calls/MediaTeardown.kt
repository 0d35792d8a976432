package network.handsoff.phone.calls

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

// Tears a room down off the caller's thread: the disconnect runs on its own daemon thread, and the
// local release runs once, after the disconnect returns or when the deadline passes first.
internal class MediaTeardown(
    private val deadlineMs: Long = DEADLINE_MS,
) {
    /**
     * [release] is the local half (mic + speaker) and runs at most once: after [disconnect] returns,
     * or, if [disconnect] has not returned within [deadlineMs], from the deadline after [timedOut].
     * Failures in any of the three are swallowed.
     */
    fun start(disconnect: () -> Unit, release: () -> Unit, timedOut: () -> Unit = {}) {
        val released = AtomicBoolean()
        fun releaseOnce() {
            // compareAndSet lets only the first of the two paths run release.
            if (released.compareAndSet(false, true)) runCatching(release)
        }
        val releaser = timer.schedule(
            {
                // If the release has already run, timedOut is not called.
                if (!released.get()) {
                    runCatching(timedOut)
                    // The release gets its own thread so a slow release cannot hold up the one
                    // shared timer thread.
                    Thread(::releaseOnce, "hon-room-release").apply { isDaemon = true }.start()
                }
            },
            deadlineMs,
            TimeUnit.MILLISECONDS,
        )
        Thread({
            // If disconnect fails, the release still runs.
            runCatching(disconnect)
            releaseOnce()
            // The release has run here, so the deadline is no longer needed.
            releaser.cancel(false)
        }, "hon-room-disconnect").apply { isDaemon = true }.start()
    }

    private companion object {
        private const val DEADLINE_MS = 5_000L

        /**
         * One daemon timer thread serves every instance and does not keep the process alive.
         */
        val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "hon-room-deadline").apply { isDaemon = true }
        }
    }
}
