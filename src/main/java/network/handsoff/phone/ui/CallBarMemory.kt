package network.handsoff.phone.ui

/**
 * The remembered half of the corner bar's reading: whether a live call was seen,
 * and when the ended bar started.
 */
class CallBarMemory {
    private var sawLive = false
    private var endedAtMs: Long? = null

    /**
     * What bar to show right now, or null for none. After a seen live call ends,
     * the ENDED bar shows for three seconds.
     *
     * `shown` says whether the bar is on screen: a live reading while not shown
     * does not count as seen, and an end while not shown clears the memory.
     */
    fun read(
        sessionOver: Boolean,
        serviceHasCall: Boolean,
        nowMs: Long,
        shown: Boolean = true,
    ): CallBarKind? = when {
        callBarShown(sessionPresent = true, sessionOver = sessionOver,
            serviceHasCall = serviceHasCall) -> {
            if (shown) sawLive = true
            // A new live call clears any earlier ended timer.
            endedAtMs = null
            CallBarKind.LIVE
        }
        !sessionOver -> null
        else -> {
            // The first ended reading stamps the start; later readings reuse it so the three
            // seconds do not restart.
            val since = endedAtMs ?: if (sawLive && shown) nowMs.also { endedAtMs = it }
                        else { sawLive = false; return null }
            // Ended at 10000 ms: ENDED shows through 12999, then null.
            if (nowMs - since < CALL_ENDED_BAR_MS) CallBarKind.ENDED else null
        }
    }
}
