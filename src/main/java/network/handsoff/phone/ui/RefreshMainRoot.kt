/*
 * Suspending pass-through that forwards the refresh flag, history, summaries, loaded flag and
 * consent tick unchanged to refresh, giving main-screen code one named entry point.
 */
package network.handsoff.phone.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import network.handsoff.phone.calls.CallHistory
import network.handsoff.phone.calls.Summaries

internal suspend fun refreshMainRoot(refreshing: MutableState<Boolean>, history: CallHistory, summaries: Summaries, loaded: MutableState<Boolean>, consentTick: MutableIntState) { refresh(refreshing, history, summaries, loaded, consentTick) }
