package network.handsoff.phone.calls

// Where a call was cut off.
data class StopCutoff(
    val callId: String,
    val peerId: String,
    // Wall-clock time of the cut-off, in epoch milliseconds.
    val atEpochMs: Long,
    // The cut-off's position, in seconds.
    val seconds: Double,
)
