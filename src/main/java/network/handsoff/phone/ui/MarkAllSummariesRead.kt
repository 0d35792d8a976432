package network.handsoff.phone.ui

import network.handsoff.phone.calls.Summaries

/**
 * Mark every summary read.
 */
suspend fun markAllSummariesRead(summaries: Summaries) {
    // One call covers every summary; there is no per-item loop here.
    summaries.markAllRead()
}
