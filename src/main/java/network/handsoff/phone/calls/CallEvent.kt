/*
 * Holds one reported call state and parses it from a loosely typed map. The companion's from fills
 * defaults for absent keys, and terminal checks state against six names.
 */
package network.handsoff.phone.calls

/**
 * A call's state as reported for a call. A state in [TERMINAL] means the call is over.
 */
data class CallEvent(
    val state: String,
    val text: String,
    val fix: String?,
    val ringback: Boolean,
    val ended: Boolean,
    val liveBy: String?,
    val confirmed: Boolean?,
    val cutoffs: Map<String, Any?>?,
    val reason: String? = null,
    val cannotRecord: Boolean? = null,
    val awaitReady: Boolean? = null,
    val answered: Boolean? = null,
) {
    /**
     * Looks only at state, so it can differ from ended when from keeps an explicit ended value
     * taken from the map.
     */
    val terminal get() = state in TERMINAL

    companion object {
        const val PUSHED = "pushed"
        const val CALLING = "calling"
        const val RINGING = "ringing"
        const val ANSWERED = "answered"
        const val LIVE = "live"

        val TERMINAL = setOf("ended", "cancelled", "failed", "offline", "no_answer", "busy")

        fun from(m: Map<String, Any?>): CallEvent? {
            val state = m.str("state") ?: return null
            // Absent keys fall back: text becomes empty, ringback false, and ended whether state
            // is terminal, so state "busy" with no ended key gives ended = true.
            return CallEvent(
                state = state,
                text = m.str("text").orEmpty(),
                fix = m.str("fix"),
                ringback = m.bool("ringback") ?: false,
                ended = m.bool("ended") ?: (state in TERMINAL),
                liveBy = m.str("liveBy"),
                confirmed = m.bool("confirmed"),
                cutoffs = m.map("cutoffs"),
                reason = m.str("reason"),
                cannotRecord = m.bool("cannotRecord"),
                awaitReady = m.bool("awaitReady"),
                answered = m.bool("answered"),
            )
        }
    }
}
