package network.handsoff.phone.calls

/**
 * One agreement by one person on this phone.
 */
data class ConsentRecord(
    val peerId: String,
    val wordsVersion: Int,
    val agreedAtMs: Long,
    val revokedAtMs: Long? = null,
    val serverAgreedAtMs: Long? = null,
    val agreementId: String? = null,
    val requestId: String? = null,
    val ownerId: String? = null,
)
