package network.handsoff.phone.calls

/**
 * Tracks whether a red state lasted [THRESHOLD] seconds without a break. Once it has, [lasted]
 * sticks; a shorter red clears the clock when it ends.
 */
class RedLights {
    private var since: Double? = null
    var lasted = false
        private set

    /**
     * @param red whether the state was red at this instant.
     * @param at the current time in seconds.
     */
    fun tick(red: Boolean, at: Double) {
        val s = since
        // Judge the running red up to now before it is cleared, so a red ending exactly at the
        // threshold still counts: red from 1.0, not red at 4.0 sets lasted.
        if (s != null && at - s >= THRESHOLD) lasted = true
        if (red) {
            // A red already running keeps its start time; only the first red tick starts the
            // clock.
            if (since == null) since = at
        } else since = null
        val now = since
        // Covers a red that started earlier and is still running at this tick.
        if (now != null && at - now >= THRESHOLD) lasted = true
    }

    /**
     * A hold began at [at]: judge the running red first, then clear the clock. A red that lived
     * past the threshold is kept in [lasted].
     */
    fun held(at: Double) {
        val s = since
        // Same check as tick, so a red ended by a hold is judged before the clock is cleared.
        if (s != null && at - s >= THRESHOLD) lasted = true
        since = null
    }

    val stillRed: Boolean
        get() = since != null

    /** Red lasted long enough at some point, or is red right now. */
    val troubled: Boolean
        get() = lasted || stillRed

    companion object {
        const val THRESHOLD = 3.0
    }
}
