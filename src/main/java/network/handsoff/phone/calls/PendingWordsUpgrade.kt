/*
 * Holds a words upgrade offer with its id and the decision revision it is tied to, and converts it
 * to and from a map with the offer nested through WordsUpgradeOffer.
 */
package network.handsoff.phone.calls

/** A pending words upgrade offer, tied to a decision revision. */
data class PendingWordsUpgrade(
    val id: String,
    val decisionRevision: Long,
    val offer: WordsUpgradeOffer
) {
    fun tree(): Map<String, Any?> = mapOf<String, Any?>(
        "id" to id, "decisionRevision" to decisionRevision, "offer" to offer.tree()
    )

    companion object {
        // id, decisionRevision and offer are all required; any absent one throws through !!.
        fun from(m: Map<String, Any?>): PendingWordsUpgrade =
            PendingWordsUpgrade(
                str(m, "id")!!, long(m, "decisionRevision")!!, WordsUpgradeOffer.from(map(m, "offer")!!)
            )
    }
}
