package network.handsoff.phone

/**
 * A parsed ring message. Pure data, with no Android types. [RingParser] sanitizes every field
 * before building one, so nothing downstream sees a raw field from a wake push.
 */
data class RingMessage(
    /** The `call_id`: the ring id. */
    val callId: String,
    /** The sanitized caller display name, non-blank, control characters stripped, bounded. */
    val callerName: String,
    /** Absolute expiry, epoch SECONDS. The ring window is anchored on this. */
    val expiresAtSec: Long,
    /** When the server sent the ring, epoch ms, or null when the push did not carry it. */
    val sentAtMs: Long?,
    /** True when the push carried `quiet=1`. */
    val quiet: Boolean = false,
    /**
     * The caller's id (`from_id`), trimmed, or null when the push did not carry it or it was
     * blank.
     */
    val fromId: String? = null,
    /**
     * The caller's handle (`from_address`), or null when the sender had none. Already through
     * [network.handsoff.phone.calls.CallHandle.address].
     */
    val fromAddress: String? = null,
)
