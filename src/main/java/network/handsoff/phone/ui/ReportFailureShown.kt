package network.handsoff.phone.ui

import network.handsoff.phone.calls.Summaries
import network.handsoff.phone.core.Line

/**
 * Tells the failure holder that the failure line of an edition stop is on
 * screen.
 */
fun reportFailureShown(
    failed: Line?,
    onFailureShown: (callId: String, asKey: String, line: String) -> Unit,
    top: SummariesStop,
    summaries: Summaries,
) {
    // Nothing is reported for a null line; otherwise top must be an Edition or the cast throws
    // ClassCastException.
    if (failed != null) {
        // edition-not-reached stands in when no failedAs is recorded.
        onFailureShown(
            (top as SummariesStop.Edition).callId,
            summaries.failedAs ?: "edition-not-reached",
            failed.text,
        )
    }
}
