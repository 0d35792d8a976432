package network.handsoff.phone.calls

/**
 * How long the far audio's own publication has stayed missing, over an
 * injected elapsed-time source:
 *   - time accrues only while the publication is missing and the room is not
 *     reconnecting;
 *   - a reconnect freezes the count, and the time it spans does not count;
 *   - the publication returning, or no longer being expected, resets the count.
 */
class FarAudioWatcher(private val elapsedMs: () -> Long) {
    private var missingMs: Long = 0
    private var last: Long = elapsedMs()
    private var missing: Boolean = false
    private var reconnecting: Boolean = false

    /**
     * Feed one observation: whether this device is in the room, whether the
     * far audio's own publication is up, whether the room is reconnecting, and
     * whether the far audio is expected to be published at all. While
     * reconnecting, only the reconnecting state changes.
     */
    fun update(
        present: Boolean,
        audioPublished: Boolean,
        reconnecting: Boolean,
        alwaysPublished: Boolean,
    ) {
        // Time since the last call is booked under the old state before any flag changes, so each
        // span counts toward the state it was actually in.
        account()
        this.reconnecting = reconnecting
        // While reconnecting, the missing flag and the count are left as they were, freezing the
        // count until the room settles.
        if (reconnecting) return
        missing = present && alwaysPublished && !audioPublished
        // Anything other than missing, including leaving the room, starts the grace over from
        // zero.
        if (!missing) missingMs = 0
    }

    /** True once the missing time has used up the whole grace. */
    fun expired(): Boolean = remainingMs() == 0L

    /**
     * The grace left while the publication is missing on a stable room; null
     * otherwise.
     */
    fun remainingMs(): Long? {
        // Reading the grace also books elapsed time, so the answer is current without a fresh
        // update.
        account()
        // 60 s grace.
        return if (missing && !reconnecting) (60_000L - missingMs).coerceAtLeast(0) else null
    }

    private fun account() {
        val now = elapsedMs()
        // A clock that steps backwards adds nothing rather than subtracting.
        if (missing && !reconnecting) missingMs += (now - last).coerceAtLeast(0)
        last = now
    }
}
