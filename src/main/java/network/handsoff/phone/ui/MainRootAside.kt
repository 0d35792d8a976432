package network.handsoff.phone.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.handsoff.phone.CallActivity
import network.handsoff.phone.Probe
import network.handsoff.phone.RingService
import network.handsoff.phone.calls.AutoReport
import network.handsoff.phone.calls.CallControls
import network.handsoff.phone.calls.CallHistory
import network.handsoff.phone.calls.CallHistoryRuntime
import network.handsoff.phone.calls.CallPhase
import network.handsoff.phone.calls.CallRecord
import network.handsoff.phone.calls.CallSession
import network.handsoff.phone.calls.CallUi
import network.handsoff.phone.calls.ConsentWords
import network.handsoff.phone.calls.EditionRow
import network.handsoff.phone.calls.Hon
import network.handsoff.phone.calls.InviteCode
import network.handsoff.phone.calls.LiveCalls
import network.handsoff.phone.calls.Me
import network.handsoff.phone.calls.Person
import network.handsoff.phone.calls.RecordingScreen
import network.handsoff.phone.calls.RingRegistration
import network.handsoff.phone.calls.RingThroughCard
import network.handsoff.phone.calls.Summaries
import network.handsoff.phone.calls.SummariesRow
import network.handsoff.phone.calls.SummaryTap
import network.handsoff.phone.calls.WebLinkSheet
import network.handsoff.phone.core.Failure
import network.handsoff.phone.core.Line
import network.handsoff.phone.record.RecordRuntime
import network.handsoff.phone.record.UnsentCalls

/*
 * Parts of MainRoot from other versions that nothing calls and that are no screen. They stay out of
 * the build (build-excludes.txt): each needs members no file holds (clearHistoryBlock, signingOut,
 * webSignOut, PersonCard, ReadinessChecklist, ActionCard, Hon.ring/rename/askBack, loadHistoryEntries,
 * loadSummaries, startSession, openPersonPicker ...). MainRoot does their jobs itself.
 */

private fun signOutHistory(scope: CoroutineScope, history: CallHistory) {
    scope.launch { clearHistoryBlock(history) }
}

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

/**
 * What the home screen shows under its cards: the open person's card, or the invite actions.
 */
@Composable
private fun mainRootHome(
    peopleList: List<Person>,
    me: Me?,
    context: Context,
    secondLauncher: ManagedActivityResultLauncher<String, Boolean>,
    dialedState: MutableState<Boolean>,
    scope: CoroutineScope,
    inviteList: MutableState<Boolean>,
    people: State<List<Person>>,
    callState1: MutableState<Boolean>,
    callState2: MutableState<Boolean>,
    callState3: MutableState<Boolean>,
) {
    var sharing by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<Person?>(null) }
    var removePerson by remember { mutableStateOf<Person?>(null) }

    // Looks up the selected person again in the current list so the card always shows fresh data;
    // if that person is no longer in the list, the card closes and the invite actions show
    // instead.
    peopleList.firstOrNull { it.id == selected?.id }?.let { fresh ->
        PersonCard(
            person = fresh,
            selfId = me?.id,
            onClose = { selected = null },
            onCall = {
                placeSystemCall(fresh, "inNetwork", context, secondLauncher) { dialedState.value = true }
            },
            onSms = {
                fresh.numbers.firstOrNull()?.let { openSms(context, it) }
                selected = null
            },
            onZap = {
                scope.launch { Hon.ring(fresh.id) }
                selected = null
            },
            onRename = if (fresh.id == me?.id) null else {
                { name -> Hon.rename(fresh.id, name); selected = null }
            },
            onAskBack = if (fresh.connected || fresh.id == me?.id) null else {
                { Hon.askBack(fresh.id) { inviteList.value = true }; selected = null }
            },
            onRemove = if (fresh.id == me?.id) null else { { removePerson = fresh; selected = null } },
        )
    } ?: run {
        // How many more contacts can be added, given how many people are in the list now; zero or
        // less switches the hint to the removal message.
        val remaining = Hon.contactsLeft(people.value.size)

        val proof = Hon.defaultReadiness()
        ReadinessChecklist(
            Hon.readiness(proof),
            if (proof.callScreeningLastResolved) "Call screening expired; re-enable HonScreen" else null,
        )

        ActionCard(
            primary = if (sharing) "Creating invite..." else "Invite people",
            onPrimary = if (sharing || me == null) null else {
                {
                    sharing = true
                    scope.launch {
                        // A failed share is ignored so that sharing is always reset and the button
                        // becomes usable again.
                        try {
                            Hon.sharePairingLink(shareText(me), context)
                        } catch (_: Exception) {
                        }
                        sharing = false
                    }
                }
            },
            secondary = "Add people",
            onSecondary = { inviteList.value = true },
            hint = if (remaining > 0)
                "You can add up to $remaining phone number${if (remaining == 1) "" else "s"}."
            else
                "Hands Off links 6 phones. You can remove someone to add another."
        )
    }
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
