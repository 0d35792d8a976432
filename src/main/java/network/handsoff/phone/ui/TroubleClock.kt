package network.handsoff.phone.ui

/**
 * Remembers when a connection first started having trouble. Invisible while
 * everything is fine (returns null).
 */
class TroubleClock {
    private var since: Long? = null

    /** The first-trouble timestamp, or null while healthy. */
    fun update(troubled: Boolean, nowMs: Long): Long? = when {
        // A healthy reading clears the start, so the next trouble episode restarts the clock from
        // zero.
        !troubled -> { since = null; null }
        // Only the first troubled call records nowMs; later calls keep returning that original
        // start.
        since == null -> { since = nowMs; since }
        else -> since
    }
}
