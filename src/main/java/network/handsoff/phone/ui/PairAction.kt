/*
 * Forwards the pairing screen's scope, state holders, call history and summaries unchanged to
 * pair, so callers start pairing with one call.
 */
package network.handsoff.phone.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import network.handsoff.phone.calls.CallHistory
import network.handsoff.phone.calls.Summaries

fun runPair(
    scope: CoroutineScope,
    slot: MutableState<PairingSlot>,
    pairing: MutableState<PairingState>,
    pairingReportKey: MutableState<String?>,
    signedIn: MutableState<Boolean>,
    addingCode: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    history: CallHistory,
    summaries: Summaries,
    loaded: MutableState<Boolean>,
    consentTick: MutableIntState,
    pairJob: MutableState<Job?>,
) {
    // The same state objects are handed on, not copies, so any writes pair makes to them reach the
    // caller's screen state.
    pair(
        scope, slot, pairing, pairingReportKey, signedIn,
        addingCode, refreshing, history, summaries, loaded, consentTick,
        pairJob,
    )
}
