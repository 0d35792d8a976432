/*
 * Packs the pairing screen's scope, twelve state holders and data sources into a no-argument
 * callback, so UI code can start pairing without carrying them all.
 */
package network.handsoff.phone.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import network.handsoff.phone.calls.CallHistory
import network.handsoff.phone.calls.Summaries

/**
 * Each call passes the same captured holders, so pair reads their current values.
 */
internal fun pairHandler(scope: CoroutineScope, slot: MutableState<PairingSlot>, pairing: MutableState<PairingState>, pairingReportKey: MutableState<String?>, signedIn: MutableState<Boolean>, addingCode: MutableState<Boolean>, refreshing: MutableState<Boolean>, history: CallHistory, summaries: Summaries, loaded: MutableState<Boolean>, consentTick: MutableIntState, pairJob: MutableState<Job?>): () -> Unit = { pair(scope, slot, pairing, pairingReportKey, signedIn, addingCode, refreshing, history, summaries, loaded, consentTick, pairJob) }
