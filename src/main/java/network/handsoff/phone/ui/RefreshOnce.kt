package network.handsoff.phone.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import network.handsoff.phone.calls.CallHistory
import network.handsoff.phone.calls.Summaries

/**
 * Runs one [refresh] with the screen's call history, summaries and state.
 */
suspend fun refreshOnce(
    refreshing: MutableState<Boolean>,
    history: CallHistory,
    summaries: Summaries,
    loaded: MutableState<Boolean>,
    consentTick: MutableIntState,
) {
    // Passes the arguments straight through in order; how refreshing, loaded and consentTick
    // change is decided by refresh.
    refresh(refreshing, history, summaries, loaded, consentTick)
}
