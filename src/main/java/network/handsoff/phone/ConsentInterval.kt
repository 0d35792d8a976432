package network.handsoff.phone

import java.time.Instant

/** A span of call time during which one words version authorized capture. */
data class ConsentInterval(
    val peerId: String,
    val wordsVersion: Int,
    val agreedAt: Instant?,
    val revokedAt: Instant?,
    val fromSeconds: Double,
    val untilSeconds: Double?,
    // Phone-clock time of the agreement.
    val agreedClock: String? = null,
    val agreedWallMs: Long? = null,
)
