package network.handsoff.phone

/** The outcome of the dedup/expiry guard for one push. */
sealed interface Decision {
    /**
     * Nothing was dropped, so the push goes on to be shown.
     */
    data object Present : Decision

    /**
     * The push is swallowed, and [reason] says why.
     */
    data class Drop(
        val reason: DropReason,
    ) : Decision
}
