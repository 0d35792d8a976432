package network.handsoff.phone.calls

/** An upgrade offer of the consent [sheet] to the owners in [ownerIds]. */
data class WordsUpgradeOffer(val ownerIds: Set<String>, val sheet: ConsentWords.Sheet) {

    /**
     * Owner ids are sorted so the same set always gives the same tree.
     */
    fun tree(): Map<String, Any> = mapOf(
        "ownerIds" to ownerIds.sorted(),
        "sheet" to sheet.tree(),
    )

    companion object {
        // Throws if ownerIds is not a list or the sheet is missing; non-string ids are dropped.
        fun from(m: Map<String, Any?>) = WordsUpgradeOffer(
            ownerIds = (m["ownerIds"] as List<*>).filterIsInstance<String>().toSet(),
            sheet = ConsentWords.Sheet.from(m.map("sheet")!!),
        )
    }
}
