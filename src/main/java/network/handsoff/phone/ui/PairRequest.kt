package network.handsoff.phone.ui

/** A pairing asked for: the attempt it belongs to and the code that was asked for. */
data class PairRequest(val attempt: Long, val code: String)
