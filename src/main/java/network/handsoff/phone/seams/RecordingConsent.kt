/*
 * Immutable record of a peer's recording agreement, holding optional agreement times, the far
 * side's wording version and a destination.
 */
package network.handsoff.phone.seams

data class RecordingConsent(
    val peerId: String,
    val peerName: String,
    val bothAgreed: Boolean,
    val version: Int,
    val myAgreedServerMs: Long? = null,
    val farAgreedServerMs: Long? = null,
    val myAgreedWallMs: Long? = null,
    val farWordsVersion: Int? = null,
    val destination: String? = null,
)
