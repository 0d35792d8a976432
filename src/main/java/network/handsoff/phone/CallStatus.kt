package network.handsoff.phone

/**
 * What the look screen shows beneath the head while a call is about to become
 * two-way.
 */
object CallStatus {
    /** The line shown while the call waits for the other phone. */
    @Volatile var connecting: String? = null

    /** The connecting line and, once the other side is heard, what they and
     * you said, separated by blank lines. */
    fun lines(): String {
        val they = HearingLive.they
        // You are shown only once they have been heard. Before that, your line is an empty string,
        // which keeps the blank-line layout in place.
        val said = if (they != null) listOf(they, HearingLive.you ?: "").joinToString("\n\n") else null
        // Null parts are dropped, so with neither line set this returns an empty string.
        return listOfNotNull(connecting, said).joinToString("\n\n")
    }
}
