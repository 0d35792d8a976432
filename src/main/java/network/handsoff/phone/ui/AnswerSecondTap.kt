package network.handsoff.phone.ui

/**
 * Swallow an answer tap that follows another one within [SECOND_TAP_MS].
 */
class AnswerSecondTap(private val elapsedMs: () -> Long) {
    @Volatile private var answeredAt: Long? = null

    /** The answer glass was tapped. Every tap restarts the window, even a swallowed one. */
    fun answerTapped() { answeredAt = elapsedMs() }

    /**
     * The time since the last answer tap when it is inside the window, so this tap
     * is a duplicate; null means let it through.
     */
    fun swallowed(): Long? {
        // No earlier tap means nothing to swallow.
        val last = answeredAt ?: return null
        val since = elapsedMs() - last
        // A negative gap, from a clock that went back, lets the tap through rather than swallowing
        // it.
        return if (since in 0 until SECOND_TAP_MS) since else null
    }
}
