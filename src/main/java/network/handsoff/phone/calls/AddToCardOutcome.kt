package network.handsoff.phone.calls

/** What the add-to-card screen did. */
enum class AddToCardOutcome {
    /**
     * Only the save result code leads to SAVED.
     */
    SAVED,
    CANCELLED,
}
