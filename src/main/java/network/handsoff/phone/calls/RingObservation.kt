package network.handsoff.phone.calls

/**
 * A call-lifecycle event seen on this phone: which call, what happened, when,
 * and an optional reason.
 */
data class RingObservation(val callId: String, val event: String, val at: Double, val reason: String? = null)
