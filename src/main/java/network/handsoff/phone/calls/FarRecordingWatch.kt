package network.handsoff.phone.calls

/**
 * The far recording's interval in server time: when it opened and when it
 * closed, from observations of whether recording is allowed.
 */
class FarRecordingWatch {
    sealed interface Change {
        /** Recording just opened here. */
        data class Open(val from: Double) : Change

        /** Recording just closed at this time. */
        data class Close(val at: Double) : Change

        data object None : Change
    }

    var openedAt: Double? = null
        private set
    var closedAt: Double? = null
        private set
    var closed: Boolean = false
        private set

    /** The latest time recording was observed allowed. */
    private var confirmed: Double? = null

    /**
     * Judge one observation at [t]. The first allowed one opens the interval;
     * a disallowed one closes an open interval at the last confirmation.
     */
    fun observe(
        allowed: Boolean,
        t: Double,
    ): Change {
        // Once closed, the interval never reopens or moves through observe.
        if (closed) return Change.None
        if (allowed) {
            confirmed = t
            return if (openedAt != null) {
                Change.None
            } else {
                openedAt = t
                Change.Open(from = t)
            }
        }
        if (openedAt == null) return Change.None
        closed = true
        // The close lands at the last allowed time, not at this disallowed one; closedAt stays
        // null only if nothing was confirmed.
        closedAt = confirmed
        return Change.Close(at = confirmed ?: t)
    }

    /**
     * A separate instance with the same state, including the private last confirmation.
     */
    fun copy(): FarRecordingWatch {
        val copy = FarRecordingWatch()
        copy.openedAt = openedAt
        copy.closedAt = closedAt
        copy.closed = closed
        copy.confirmed = confirmed
        return copy
    }

    /** Close on local certainty: the recorder already stopped or was stopped. */
    fun halt(t: Double? = null) {
        // An interval that was never opened or already closed keeps its closedAt; halting always
        // marks closed.
        if (openedAt != null && !closed) closedAt = t ?: confirmed
        closed = true
    }

    /**
     * Close for good; an open interval ends at [t] unless it already closed at
     * or before it.
     */
    fun cut(t: Double): Change {
        // Marked closed even when nothing was open, so later observations are ignored.
        closed = true
        if (openedAt != null) {
            val closedAt = this.closedAt
            // The negated comparison also moves the close when t is NaN; an earlier t always wins
            // over a later close.
            if (closedAt == null || !(t >= closedAt)) {
                this.closedAt = t
                return Change.Close(at = t)
            }
        }
        return Change.None
    }

    /** The far side left: an open interval closes at [lastSeen]. */
    fun withdrawn(lastSeen: Double): Change {
        if (closed) return Change.None
        if (openedAt == null) return Change.None
        closed = true
        closedAt = lastSeen
        return Change.Close(at = lastSeen)
    }
}
