package network.handsoff.phone.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.handsoff.phone.RingService
import network.handsoff.phone.calls.CallHistory
import network.handsoff.phone.calls.CallSession
import network.handsoff.phone.calls.Hon
import network.handsoff.phone.calls.LiveCalls
import network.handsoff.phone.calls.Summaries
import network.handsoff.phone.core.Line

private fun pairingState(state: MutableState<PairingState>): PairingState = state.value

private fun lineValue(state: MutableState<Line?>): Line? = state.value

private fun refreshingValue(state: MutableState<Boolean>): Boolean = state.value

internal fun setRefreshing(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }

private fun addingCodeValue(state: MutableState<Boolean>): Boolean = state.value

internal fun setAddingCode(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }

internal fun slotValue(state: MutableState<PairingSlot>): PairingSlot = state.value

internal fun jobValue(state: MutableState<Job?>): Job? = state.value

private fun pairingView(
    pairing: MutableState<PairingState>,
    signedIn: MutableState<Boolean>,
    slot: MutableState<PairingSlot>,
): PairingState = viewWith(pairing.value, signedIn.value, slot.value.out != null)

private fun pairingReportKeyValue(state: MutableState<String?>): String? = state.value

/** Starts pairing with the entered code; the slot is released once the attempt ends. */
internal fun pair(
    scope: CoroutineScope,
    slotState: MutableState<PairingSlot>,
    pairingState: MutableState<PairingState>,
    reportKeyState: MutableState<String?>,
    signedInState: MutableState<Boolean>,
    addingCodeState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    history: CallHistory,
    summaries: Summaries,
    loadedState: MutableState<Boolean>,
    consentTickState: MutableIntState,
    jobState: MutableState<Job?>,
) {
    // A null from begin means no attempt can start now, so nothing is cleared or launched.
    val (slot, request) = slotState.value.begin(pairingState.value) ?: return
    val reportKey = reportKeyState.value
    // A report left from an earlier failed attempt is withdrawn before the new attempt, so only
    // one outside report is live at a time.
    if (reportKey != null) {
        Hon.reportCleared(reportKey)
        reportKeyState.value = null
    }
    val current = pairingState.value
    // Captured before launch so that a sign-out or account switch during the attempt can be
    // detected afterwards.
    val generation = Hon.accountGeneration
    slotState.value = slot
    // The UI state moves to the new attempt before the coroutine starts, so a second tap sees the
    // slot as taken.
    pairingState.value = restarted(current, request.attempt)
    jobState.value = scope.launch {
        try {
            val outcome = submitPairing(
                request.code,
                current.name,
                Hon.identity.signedIn,
                Hon.pairingFlow(),
                generation,
            ) { Hon.accountGeneration }
            when (outcome) {
                // Stale means the account changed mid-attempt, so the result is dropped without
                // touching any state.
                PairOutcome.Stale -> Unit
                PairOutcome.SignedIn -> {
                    signedInState.value = true
                    // Only closes the add-code view when no newer attempt has replaced this one;
                    // signedIn is still set either way.
                    if (pairingState.value.attempt == request.attempt) {
                        addingCodeState.value = false
                    }
                    pairingState.value = settled(pairingState.value, request, outcome)
                    refresh(refreshingState, history, summaries, loadedState, consentTickState)
                }
                is PairOutcome.Failed -> {
                    pairingState.value = settled(pairingState.value, request, outcome)
                    val report = report(outcome)
                    // Reports only when the failure is still the one shown and the account has not
                    // changed since the attempt began.
                    if (report != null &&
                        pairingState.value.failure == outcome.line &&
                        Hon.accountGeneration == generation
                    ) {
                        Hon.reportOutside(report.key, report.kind, report.name, failure = report.failure)
                        reportKeyState.value = report.key
                    }
                }
            }
        } finally {
            // Runs on success, failure, staleness and cancellation alike, so the slot is always
            // released for this request and never left held.
            slotState.value = slotState.value.ended(request)
        }
    }
}

private fun outsideAskValue(state: MutableState<OutsideAsk?>): OutsideAsk? = state.value

private fun outsideAskBusyValue(state: MutableState<Boolean>): Boolean = state.value

internal fun setOutsideAskBusy(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }

/** Reads the pending outside ask from disk off the main thread and publishes it if it changed. */
internal suspend fun readDiskFailure(
    failureFile: File,
    outsideAsk: MutableState<OutsideAsk?>,
) {
    val found = withContext(Dispatchers.IO) {
        // Only counts a waiting failure that belongs to the call now live; a null current call
        // matches no id.
        val inCall = HomeFailures.callWaiting(failureFile) { id ->
            id == LiveCalls.current.value?.callId
        }
        HomeFailures.pick(inCall, HomeFailures.uploadRefused(failureFile, Hon.identity.me()?.id))
    }
    // Writing only on change avoids a needless recomposition when the disk contents are the same.
    if (found != outsideAsk.value) outsideAsk.value = found
}

private fun signOutHistory(scope: CoroutineScope, history: CallHistory) {
    scope.launch { clearHistoryBlock(history) }
}

/** Web sign-in sheet without a link code. */
@Composable
internal fun webSignInNoCode(onSignIn: suspend (String) -> Unit, onCancel: suspend () -> Unit) =
    WebSignInContent(Hon.webSignIn, onSignIn, onCancel = onCancel)

@Composable
internal fun webSignInWithCode(
    onSignIn: suspend (String) -> Unit,
    onCancel: suspend () -> Unit,
    codeState: MutableState<WebLinkSheet>,
) = WebSignInContent(Hon.webSignIn, onSignIn, codeState.value.code, onCancel)

/**
 * A call that exists but is over does not block sign-out on its own.
 */
private fun canSignOut(call: CallSession?): Boolean =
    canSignOut(call != null, call?.isOver() == true, RingService.hasCall())

private fun signOutIfAllowed(
    scope: CoroutineScope,
    call: State<CallSession?>,
    slotState: MutableState<PairingSlot>,
    pairingState: MutableState<PairingState>,
    reportState: MutableState<String?>,
    signedInState: MutableState<Boolean>,
    addingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    loadedState: MutableState<Boolean>,
    consentTickState: MutableIntState,
    jobState: MutableState<Job?>,
    outsideAskState: MutableState<OutsideAsk?>,
    callsState: MutableState<Boolean>,
    webLinkSheetState: MutableState<WebLinkSheet?>,
    pendingState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    ) {
    // Sign-out is refused while a call is active or the ring service still holds one.
    if (!canSignOut(call.value)) return
    launchNow(scope) {
        signingOut(
            scope,
            slotState,
            pairingState,
            reportState,
            signedInState,
            addingState,
            refreshingState,
            loadedState,
            consentTickState,
            jobState,
            outsideAskState,
            callsState,
            webLinkSheetState,
            pendingState,
        ) {
            busyState.value = true
            try {
                webSignOut(WebSignInErrorShaper.SIGN_OUT, Hon.identity::abandonWebSignIn) {
                    Hon.identity.signOut()
                }
            } finally {
                // Cleared in finally so the busy flag never stays set if sign-out throws or is
                // cancelled.
                busyState.value = false
            }
        }
    }
}
