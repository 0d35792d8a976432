package network.handsoff.phone.record

/**
 * What to do after an upload pass. One pure decision, kept pure so it can be
 * tested without a worker or a queue.
 */
internal object UploadFollowUp {
    /**
     * Exactly one outcome per pass; the worker maps each to a schedule call, and only Done cancels
     * the follow-up.
     */
    sealed class Next {
        /** Keep the retry going later, with this raised [attempt]. */
        class Retry(val attempt: Int) : Next()

        /** Stay armed and poll for the Mac, with this raised [attempt]. */
        class Poll(val attempt: Int, val delaySeconds: Long) : Next()

        /** The backlog is clear and nothing is awaiting transcription: stand down. */
        object Done : Next()

        /** The pass was stopped: leave the schedule as it is. */
        object Leave : Next()
    }

    /**
     * Example: attempt 1003 with only awaitingMac gives Poll(1004) with the delay for 3 polls; a
     * later wait then restarts retries at 1.
     */
    fun decide(
        waiting: Boolean,
        stopsWaiting: Boolean,
        supportWaiting: Boolean,
        awaitingMac: Boolean,
        attempt: Int,
        stopped: Boolean,
    ): Next {
        // Stop wins over every wait, so a stopped pass never rearms or stands down.
        if (stopped) return Next.Leave
        // Attempt numbers from 1000 up count archive polls; below that, retries.
        val attempts = if (attempt >= 1000) attempt - 1000 else 0
        // Waits take priority over awaitingMac, so a pass with both retries rather than polls.
        return when {
            // All three waits rearm the same retry schedule.
            waiting || stopsWaiting || supportWaiting ->
                Next.Retry(if (attempt < 1000) attempt + 1 else 1)
            // The backlog is clear, but a set still awaits transcription on the
            // Mac, so stay armed and poll.
            awaitingMac -> Next.Poll(
                attempt = attempts + 1000 + 1,
                delaySeconds = UploadBackoff.archivePollSeconds(attempts),
            )
            else -> Next.Done
        }
    }
}
