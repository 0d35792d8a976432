package network.handsoff.phone.ui

import network.handsoff.phone.calls.Summaries

/**
 * Open one summary by its id.
 */
suspend fun openSummary(
    summaries: Summaries,
    id: String,
) {
    // Suspends until the open call on summaries returns.
    summaries.open(id)
}
