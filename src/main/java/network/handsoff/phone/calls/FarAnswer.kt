package network.handsoff.phone.calls

import java.util.Locale

/**
 * One far answer: the consent fields it carries, when the app received it,
 * and the server time it was last confirmed at, if any.
 */
data class FarAnswer(
    val consent: PeerConsent?,
    /** When the device received it. */
    val receivedAtMs: Long,
    /** The most recent server-time confirmation, in seconds. */
    val confirmedServerAt: Double? = null,
) {
    /**
     * The trace fields, or null when [after] carries the same consent and the
     * call is not [ending].
     */
    fun traceDetails(after: FarAnswer?, ending: Boolean = false): Map<String, String>? {
        // An unchanged consent yields no new trace, so repeated answers do not spam it; ending
        // always reports so the call's last state is recorded.
        if (!ending && after != null && consent == after.consent) return null
        return traceDetails()
    }

    /** The consent's diagnostic fields, with times in seconds. */
    fun traceDetails(): Map<String, String> {
        // Milliseconds to seconds with three decimals and a fixed locale, e.g. 1500 ms gives
        // "1.500" regardless of the device's decimal separator.
        fun seconds(ms: Long): String = String.format(Locale.ROOT, "%.3f", ms / 1000.0)

        // A linked map keeps insertion order, so the trace fields always appear in the same
        // sequence.
        val fields = linkedMapOf(
            "lastConfirmedAt" to seconds(receivedAtMs),
            "agreed" to (FarConsent.of(this, receivedAtMs) is FarConsent.Given).toString(),
        )
        consent?.let { consent ->
            consent.agreedAtMs?.let { fields["agreedAt"] = seconds(it) }
            fields["decisionAt"] = seconds(consent.atMs)
            consent.revokedAtMs?.let { fields["revokedAt"] = seconds(it) }
        }
        return fields
    }
}
