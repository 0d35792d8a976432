package network.handsoff.phone

import java.time.Instant

/**
 * A record of a recovery: when it happened, why, the byte lengths cut per
 * key, and any free-form notes.
 */
data class Recovered(
    val at: Instant,
    val why: String,
    val cutBytes: Map<String, Long>,
    val notes: List<String> = emptyList(),
)
