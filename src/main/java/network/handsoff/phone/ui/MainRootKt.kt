package network.handsoff.phone.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import network.handsoff.phone.calls.CallHistory
import network.handsoff.phone.calls.CallRecord
import network.handsoff.phone.calls.CallSession
import network.handsoff.phone.calls.CallUi
import network.handsoff.phone.calls.EditionRow
import network.handsoff.phone.calls.Hon
import network.handsoff.phone.calls.Me
import network.handsoff.phone.calls.Person
import network.handsoff.phone.calls.RingRegistration
import network.handsoff.phone.calls.Summaries
import network.handsoff.phone.calls.WebLinkSheet
import network.handsoff.phone.core.Failure
import network.handsoff.phone.core.Line
import network.handsoff.phone.record.RecordRuntime

/**
 * Writing null clears the pending ask; readers see the change on the next snapshot read.
 */
private fun setOutsideAsk(state: MutableState<OutsideAsk?>, value: OutsideAsk?) {
    state.value = value
}

private fun launchHistoryLoad(
    scope: CoroutineScope,
    status: MutableState<String?>,
    history: CallHistory,
    summaries: Summaries,
    loading: MutableState<Boolean>,
    families: MutableIntState,
) {
    // Fire and forget: the job is not kept, so a second call starts a parallel load into the same
    // loading and families state.
    scope.launch {
        loadHistoryEntries(status, history, summaries, loading, families)
    }
}

private fun launchSummaryLoad(
    scope: CoroutineScope,
    status: MutableState<String?>,
    history: CallHistory,
    summaries: Summaries,
    loading: MutableState<Boolean>,
    families: MutableIntState,
) {
    // Same as the history load: each call launches its own coroutine writing to shared state, with
    // no cancellation of an earlier one.
    scope.launch {
        loadSummaries(status, history, summaries, loading, families)
    }
}

private fun startSessionIfIdle(
    scope: CoroutineScope,
    locked: MutableState<Boolean>,
    context: Context,
    session: MutableState<CallSession?>,
) {
    // The lock is checked before launching, so a repeated tap while a session starts does not
    // queue another start.
    if (readLocked(locked)) return
    scope.launch { startSession(context, locked, session) }
}

private fun launchRecordingForAsk(
    scope: CoroutineScope,
    outsideAsk: MutableState<OutsideAsk?>,
    start: MutableState<Boolean>,
    context: Context,
    audioDir: File,
) {
    val ask = readOutsideAsk(outsideAsk)
    val recorder = RecordRuntime.recorder
    val about = ask?.about
    // Recording starts only when the pending ask failed with CallWaiting and names whom it is
    // about, and a recorder exists; any other ask is left alone.
    if (ask?.failure != Failure.CallWaiting || about == null || recorder == null) return
    // A true start flag means a recording is already pending, so a second one is never launched
    // for the same ask.
    if (readWaiting(start)) return
    scope.launch {
        recordForAsk(start, recorder, about, context, audioDir, outsideAsk)
    }
}

private fun handleAgreementRequest(
    owned: Boolean,
    open: MutableState<Boolean>,
    request: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The third argument is always true here; the chosen action decides whether the dialog opens,
    // the agreement is asked for again, or an error is shown.
    when (agreementRequest(owned, readAgreementFlag(request), true)) {
        AgreementAction.OPEN -> setDialogOpen(open, true)
        // WAIT leaves the dialog closed and calls Hon.requestAgreement instead.
        AgreementAction.WAIT -> Hon.requestAgreement()
        AgreementAction.ERROR -> {
            setError(
                error,
                "HON Phone needs one named archive owner before you can call.",
            )
        }
    }
}

@Composable
private fun recentsSection(
    records: List<CallRecord>,
    me: Me,
    context: Context,
    picker: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    sheet: MutableState<Boolean>,
    people: State<List<Person>>,
    call: MutableState<Person?>,
    pairing: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // Reading the state here ties this composable's recomposition to changes in the people list.
    val currentPeople = readPeople(people)
    // The lambda is kept across recompositions and rebuilt only when me, context, picker, error or
    // scope change; call, pairing and busy are not keys, so the captured state objects must stay
    // the same for its lifetime.
    val openPicker: (Person) -> Unit =
        remember(me, context, picker, error, scope) {
            { person -> openPersonPicker(me, context, picker, call, pairing, scope, busy, error, person) }
        }
    // Remembered on sheet alone, so RecentsSection gets the same callback instance while that
    // state object is unchanged.
    val openSheet: () -> Unit = remember(sheet) { { setSheetOpen(sheet, true) } }
    RecentsSection(records, currentPeople, openPicker, openSheet)
}

/** Runs [block] at once on the caller's thread until its first suspension. */
fun CoroutineScope.launchNow(block: suspend CoroutineScope.() -> Unit): Job =
    launch(start = CoroutineStart.UNDISPATCHED, block = block)

private fun readCallRecords(state: State<List<CallRecord>>): List<CallRecord> = state.value

private fun setTabIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readPeople(state: State<List<Person>>): List<Person> = state.value

private fun readEditions(state: State<List<EditionRow>>): List<EditionRow> = state.value

private fun readCounterValue(state: State<Int>): Int = state.value

private fun readFlag(state: State<Boolean>): Boolean = state.value

private fun readSubtitle(state: State<String?>): String? = state.value

private fun readTitle(state: State<String?>): String? = state.value

private fun readPage(state: State<Int>): Int = state.value

private fun readDetail(state: State<String?>): String? = state.value

private fun setOnboardingSteps(state: MutableState<Set<OnboardingStep>>, value: Set<OnboardingStep>) {
    state.value = value
}

private fun setStatus(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setWebLinkSheet(state: MutableState<WebLinkSheet?>, value: WebLinkSheet?) {
    state.value = value
}

private fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readCallSession(state: State<CallSession?>): CallSession? = state.value

private fun setPerson(state: MutableState<Person?>, value: Person?) {
    state.value = value
}

private fun setStartedAt(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setPairingState(state: MutableState<PairingState>, value: PairingState) {
    state.value = value
}

private fun setLine(state: MutableState<Line?>, value: Line?) {
    state.value = value
}

private fun setPairingSlot(state: MutableState<PairingSlot?>, value: PairingSlot?) {
    state.value = value
}

private fun setJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

private fun setMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readCallUi(state: State<CallUi>): CallUi = state.value

private fun readRingRegistration(state: State<RingRegistration>): RingRegistration = state.value
