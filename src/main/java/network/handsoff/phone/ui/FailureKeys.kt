package network.handsoff.phone.ui

/**
 * Clears the previous failure key through [clear] when it has moved to a different one.
 */
object FailureKeys {
    fun moved(before: String?, now: String?, clear: (String) -> Unit) {
        // A null before means there was nothing to clear; the same key leaves it in place.
        if (before != null && before != now) clear(before)
    }
}
