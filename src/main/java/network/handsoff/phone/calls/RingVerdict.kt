package network.handsoff.phone.calls

/**
 * The ruling for one call: which entry is trusted, and the basis for it.
 */
data class RingVerdict(val entry: RingEntry, val basis: String)
