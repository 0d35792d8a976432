package network.handsoff.phone

/**
 * The moment the most recent push woke this app: the call it was for,
 * the sender-supplied send time (if any), and this phone's own wall and
 * elapsed clocks read at receipt.
 *
 * [receivedElapsedMs]/[receivedWallMs] are kept together rather than
 * collapsed to one value, so callers can judge against either clock.
 */
data class PushContext(
    val callId: String,
    val sentAtMs: Long?,
    val receivedWallMs: Long,
    val receivedElapsedMs: Long,
)
