/*
 * Counts units of work that have begun and not yet ended, with a timed wait for the count to reach
 * zero. begin and end must be paired, while await only watches. All three share one monitor lock.
 */
package network.handsoff.phone

/** Counts work that has begun and not yet ended, so a caller can wait for it to drain. */
class InFlight {
    private val lock = Object()
    private var count = 0

    fun begin() {
        synchronized(lock) { count++ }
    }

    fun end() {
        synchronized(lock) {
            // The count never drops below zero. Reaching zero wakes every waiter.
            if (count > 0) count--
            if (count == 0) lock.notifyAll()
        }
    }

    /** Waits up to [timeoutMs]; true when nothing is left in flight. */
    fun await(timeoutMs: Long): Boolean = synchronized(lock) {
        val deadline = System.currentTimeMillis() + timeoutMs
        // The loop re-checks the count and the time left after each wake, so early wakeups do not
        // end the wait. A timeout of 0 with work pending returns false at once.
        while (count > 0) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) return false
            lock.wait(left)
        }
        true
    }
}
