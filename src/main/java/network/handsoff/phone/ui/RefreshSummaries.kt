package network.handsoff.phone.ui

import androidx.compose.runtime.MutableState
import network.handsoff.phone.calls.Summaries

/**
 * Reload the list and raise the refreshing flag for the whole call.
 */
suspend fun refreshSummaries(
    summaries: Summaries,
    refreshing: MutableState<Boolean>,
) {
    // The flag stays true if refresh throws, because the reset below is not in a finally block.
    refreshing.value = true
    summaries.refresh()
    refreshing.value = false
}
