package network.handsoff.phone.calls

/** A call refused on this phone for [reason], told locally as missed; [at] is in epoch seconds. */
data class LocalMissedNotice(
    val callId: String,
    val name: String,
    val at: Double,
    val reason: String,
)
