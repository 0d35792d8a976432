package network.handsoff.phone.calls

/**
 * Holds consent decisions; a null revokedAtMs means the universal decision was never revoked.
 */
class ConsentStore {
    // Universal consent decision: owner ids, words version, agreement and
    // revocation times, and the related sheet.
    data class UniversalDecision(
        val ownerIds: Set<String>,
        val wordsVersion: Int,
        val agreedAtMs: Long,
        val revokedAtMs: Long? = null,
        val sheet: ConsentWords.Sheet? = null
    )
}
