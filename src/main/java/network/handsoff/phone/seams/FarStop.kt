package network.handsoff.phone.seams

/** The far-side stop, as the phone heard it. */
data class FarStop(
    val at: Double,
    val seconds: Double,
    val receivedAt: Double?,
    val serverAt: Double?,
    val uncertainty: Double?,
)
