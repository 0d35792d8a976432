package network.handsoff.phone

/** Pure gate for an incoming ring message. No Android types. */
class RingGate(
    private val seen: SeenStore,
    private val nowMs: () -> Long,
) {
    fun decide(m: RingMessage): Decision = when {
        // Expiry is in seconds and compared in milliseconds; a message at exactly its expiry
        // instant is dropped.
        nowMs() >= m.expiresAtSec * 1000L -> Decision.Drop(DropReason.EXPIRED)
        // Expired messages are checked first, so they are never marked as seen.
        !seen.markIfNew(m.callId) -> Decision.Drop(DropReason.DUPLICATE)
        else -> Decision.Present
    }
}
