package network.handsoff.phone.ui

/**
 * A condition that stops the Summaries screen.
 */
sealed class SummariesStop {
    /**
     * Carries no data, so one shared instance serves every stop of this kind.
     */
    object Computer : SummariesStop()

    /** Carries the call id. */
    data class Edition(val callId: String) : SummariesStop()
}
