package network.handsoff.phone.seams

/**
 * What the phone observed on a call: the two clock readings around the exchange, the
 * server's time, and the far-side stop.
 */
data class CallObservation(
    val sentElapsedMs: Long,
    val receivedElapsedMs: Long,
    val serverNowSeconds: Double?,
    val farStop: FarStop?,
    val myAgreementId: String? = null,
)
