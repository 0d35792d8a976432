package network.handsoff.phone.calls

/**
 * Speaks one line into the call.
 *
 * Returns whether it spoke.
 */
fun interface Announcer {
    /**
     * A false result means nothing was spoken.
     */
    suspend fun say(line: String): Boolean

    companion object {
        /** No voice at all: never speaks. */
        val None = Announcer { false }
    }
}
