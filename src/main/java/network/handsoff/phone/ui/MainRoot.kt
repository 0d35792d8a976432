/*
 * Composes the app's root screen. It reads permission facts and sign-in state, passes them to
 * mainScreenFor to choose onboarding, pairing, consent or home, and layers the recent-calls,
 * summaries, web sign-in, ring-through and settings sheets over home. MainRoot creates its state
 * holders with remember or rememberSaveable and passes the MutableState objects themselves to
 * MainBody and to top-level handlers such as pair, refresh, dialNow, tapped and onStep, so those
 * handlers write straight back into the screen. Effects keyed on resumeTick run again on each
 * resume; they consume intent extras from notifications and links, poll the recordings folder and
 * reload data. A call tap goes through tapped, then an optional microphone request, then dialNow
 * and LiveCalls.homeDial.start, which finally opens CallActivity.
 */
package network.handsoff.phone.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import network.handsoff.phone.calls.AgreementNotice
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
import network.handsoff.phone.record.CallRecorderImpl
import network.handsoff.phone.record.RecordRuntime
import network.handsoff.phone.record.UnsentCalls

// Opens the summary with the given id, then refreshes the summaries.
private suspend fun openAndRefresh(summaries: Summaries, id: String) {
    // The two calls run one after the other in the caller's coroutine, so if open throws, refresh
    // never runs.
    summaries.open(id)
    // This refresh runs after open so the list reflects whatever open changed.
    summaries.refresh()
}

// Refreshes the summaries.
private suspend fun refreshSummaries(summaries: Summaries) {
    // refresh launches this in its own child coroutine, so summaries reload while people and call
    // history reload alongside.
    summaries.refresh()
}

// Checks the calling agreement for the person before a call is placed.
private suspend fun requireAgreement(person: Person): Boolean =
    Hon.requireCallingAgreement(person)

/**
 * The app's screen root. It re-reads the permission facts on every
 * [resumeTick] and picks the screen from them and the sign-in state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainRoot(
    resumeTick: Int,
    entryCode: String? = null,
    onEntryLinkTaken: () -> Unit = {},
    webCode: String? = null,
    onWebLinkTaken: () -> Unit = {},
) {
    // Coroutines launched from this scope belong to the composition and are cancelled when
    // MainRoot leaves it, including dials, pairing attempts and summary opens started by handlers
    // below.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Bumping this tick makes facts be read again without a resume; the microphone result and
    // onPermissionResult both add one to it.
    val refreshTickState = remember { mutableIntStateOf(0) }
    var refreshTick by refreshTickState
    // facts is recomputed only when refreshTick or resumeTick changes. For example, coming back
    // from a settings page raises resumeTick and the new grant shows up on the next composition.
    val facts = remember(refreshTick, resumeTick) { SystemState.read(ctx) }

    // The holder is seeded from SystemState.skipped, and every write in MainBody updates both the
    // holder and SystemState.skipped, so they stay equal.
    val skippedState = remember { mutableStateOf(SystemState.skipped) }
    var skipped by skippedState

    val signedInState = remember { mutableStateOf(Hon.identity.signedIn) }
    var signedIn by signedInState
    // signedIn is read once when MainRoot enters composition and again on each resume. Pairing
    // success and sign-out also write it directly between resumes.
    LaunchedEffect(resumeTick) { signedIn = Hon.identity.signedIn }

    // me is looked up again whenever signedIn flips or the screen resumes. It is null while signed
    // out, and several checks below depend on that.
    val me = remember(signedIn, resumeTick) { Hon.identity.me() }

    val people by Hon.people.collectAsState()

    // consentTick only serves as a key. Raising it makes askUniversal read the consent store again
    // after a consent choice, a refresh or a sign-out.
    val consentTickState = remember { mutableIntStateOf(0) }
    var consentTick by consentTickState
    // loaded becomes true only after refresh finishes all its reloads. Sign-out sets it back to
    // false, which keeps the joining screen waiting.
    val loadedState = remember { mutableStateOf(false) }
    var loaded by loadedState
    val refreshingState = remember { mutableStateOf(false) }
    var refreshing by refreshingState

    // The history object is built once per composition. The owner id lambda calls
    // Hon.identity.me() on each use, so it follows account changes without rebuilding the history.
    val history = remember {
        CallHistory(
            Hon.client,
            CallHistoryRuntime.observations(ctx),
            { Hon.identity.me()?.id ?: "" },
        )
    }
    val records by history.records.collectAsState()
    // Rows are rebuilt from the collected records on every recomposition. There is no extra cache
    // to keep in step.
    val rows = records.map { RecentsList.row(it) }

    // These two survive configuration changes and state restoration, so an open recent-calls list
    // or ring-through sheet comes back after rotation.
    var seeingRecentCalls by rememberSaveable { mutableStateOf(false) }
    var ringThroughId by rememberSaveable { mutableStateOf<String?>(null) }

    val summaries = Hon.summaries
    val summaryRows by summaries.rows.collectAsState()
    var seeingSummaries by rememberSaveable { mutableStateOf(false) }

    // Only whether the sheet is showing survives a restore.
    var webLink by rememberSaveable(
        stateSaver = Saver<WebLinkSheet, Boolean>(
            save = { it.showing },
            restore = { WebLinkSheet(it) },
        ),
    ) { mutableStateOf(WebLinkSheet()) }

    // Reloads everything on each resume while signed in, and also when sign-in becomes true,
    // because signedIn is one of the keys.
    LaunchedEffect(resumeTick, signedIn) {
        if (signedIn) refresh(refreshingState, history, summaries, loadedState, consentTickState)
    }

    val reviewingAgreementState = remember { mutableStateOf(false) }
    var reviewingAgreement by reviewingAgreementState
    var showingSettings by remember { mutableStateOf(false) }
    val agreementErrorState = remember { mutableStateOf<String?>(null) }
    var agreementError by agreementErrorState
    // Keyed on the account id, so a deferral made by one account does not carry over to another
    // account on the same device.
    val agreementDeferredState = remember(me?.id) { mutableStateOf(false) }
    var agreementDeferred by agreementDeferredState

    // shouldAskUniversal is read again only when one of these keys changes. Between those changes
    // the cached answer is kept.
    val askUniversal = remember(people, me, consentTick, signedIn, resumeTick, loaded) {
        me != null && Hon.consent.store.shouldAskUniversal
    }
    // canNameOwner is false when no one is signed in. Otherwise it is true only when
    // ConsentWords.universalOwner finds an owner among me and the people list.
    val canNameOwner = (me?.let {
        ConsentWords.universalOwner(it.asPerson(), people, Hon.consent.store.archive)
    }) != null

    // In the third argument, && binds tighter than ||. For example, reviewing=false, ask=true and
    // deferred=true give false, so a deferred ask does not force the consent screen. An explicit
    // review still does.
    val screen = mainScreenFor(
        Onboarding.satisfied(facts, skipped),
        signedIn,
        reviewingAgreement || askUniversal && !agreementDeferred,
    )

    val requestingAgreement by Hon.requestingAgreement.collectAsState()
    val session by LiveCalls.current.collectAsState()
    // A call counts as in progress when there is a session that isn't over, or when RingService
    // reports a call. callInProgress combines the three facts.
    val hasSession = session != null
    val sessionOver = session?.isOver() == true
    val duringCall = callInProgress(hasSession, sessionOver, RingService.hasCall())

    // The keys make this rerun whenever a fact changes that could let a pending agreement request
    // open, such as loaded, people or the end of a call.
    LaunchedEffect(resumeTick, people, loaded, requestingAgreement, signedIn, consentTick, duringCall) {
        val intent = (ctx as? Activity)?.intent
        // The notice extra is removed whether or not the request opens, so one notification tap is
        // acted on only once.
        if (intent != null && intent.getBooleanExtra(AgreementNotice.EXTRA, false)) {
            if (agreementRequestOpens(duringCall)) {
                Hon.requestAgreement()
            }
            intent.removeExtra(AgreementNotice.EXTRA)
        }
        if (signedIn && Hon.requestingAgreement.value) {
            // A pending request is consumed when the agreement already exists or when it cannot
            // open during the current call state. It is left pending when agreementRequest returns
            // anything other than OPEN, so a later run with new keys can try again.
            if (Hon.consent.store.hasRequiredAgreement) {
                Hon.consumeAgreementRequest()
            } else if (!agreementRequestOpens(duringCall)) {
                Hon.consumeAgreementRequest()
            } else if (agreementRequest(canNameOwner, loaded, false) == AgreementAction.OPEN) {
                reviewingAgreement = true
                Hon.consumeAgreementRequest()
            }
        }
    }

    // Opened from a recent-calls notification: refresh first, then decide.
    LaunchedEffect(resumeTick, screen) {
        // The extras are handled only on the home screen. On other screens they stay on the
        // intent, and because screen is a key, this runs again once home appears.
        if (screen == MainScreen.HOME) {
            val intent = (ctx as? Activity)?.intent
            if (intent != null && RecentsNotice.requested(
                    intent.getBooleanExtra(RecentsNotice.EXTRA, false),
                    intent.getStringExtra("type"),
                )
            ) {
                // history.refresh suspends until the reload finishes, so openAfterRefresh judges
                // the newest records rather than the list shown before the tap.
                history.refresh()
                seeingRecentCalls = RecentsNotice.openAfterRefresh(history.records.value)
                intent.removeExtra(RecentsNotice.EXTRA)
                intent.removeExtra("type")
            }
        }
    }

    // Opened from a summary notification.
    LaunchedEffect(resumeTick, screen, signedIn) {
        val intent = (ctx as? Activity)?.intent ?: return@LaunchedEffect
        // callId returns null when the intent carries no summary tap. In that case nothing is
        // touched and the extras stay as they are.
        val callId = SummaryTap.callId(
            intent.getStringExtra(SummaryTap.EXTRA),
            intent.getStringExtra("type"),
            intent.getStringExtra("call_id"),
        ) ?: return@LaunchedEffect
        // When signed in but not on home, the extras are kept so the tap is handled once the
        // screen changes. When signed out, the extras are removed below and the tap is dropped.
        if (signedIn && screen != MainScreen.HOME) return@LaunchedEffect
        intent.removeExtra(SummaryTap.EXTRA)
        intent.removeExtra("type")
        intent.removeExtra("call_id")
        if (!signedIn) return@LaunchedEffect
        seeingSummaries = true
        // The open runs in the composition scope instead of this effect. A change of keys cancels
        // the effect, but it does not cancel the open.
        scope.launch { summaries.open(callId) }
    }

    // This runs when a web code arrives and again when sign-in changes. It hands the code and the
    // current sign-in state to the sheet, then reports the link as taken.
    LaunchedEffect(webCode, signedIn) {
        val code = webCode ?: return@LaunchedEffect
        webLink = webLink.linked(code, signedIn)
        onWebLinkTaken()
    }

    // Signing out always closes the web sign-in sheet, so it never shows over a non-home screen.
    LaunchedEffect(signedIn) {
        if (!signedIn) webLink = webLink.closed()
    }

    // The person and tap time are kept here while the microphone request is on screen. The request
    // result reads them to dial.
    val pendingDialState = remember { mutableStateOf<Person?>(null) }
    var pendingDial by pendingDialState
    val pendingDialFingerState = remember { mutableStateOf<Long?>(null) }
    var pendingDialFinger by pendingDialFingerState
    val dialStartingState = remember { mutableStateOf(false) }
    var dialStarting by dialStartingState
    val keepHomeForDialState = remember { mutableStateOf(false) }
    // Each resume clears the dial guard, so a dial cut short while away cannot block later taps.
    LaunchedEffect(resumeTick) { dialStarting = false }

    val micForDial = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val person = pendingDial
        // Cleared before dialing so a second result cannot dial the same person again.
        // pendingDialFinger is cleared only after dialNow has read it.
        pendingDial = null
        // The grant changes facts, so refreshTick is raised to read them again before the next
        // composition.
        refreshTick += 1
        if (granted && person != null) {
            dialNow(scope, dialStartingState, keepHomeForDialState, ctx, person, pendingDialFinger)
        }
        pendingDialFinger = null
    }

    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Each permission result goes to onPermissionResult, which raises the tick and may open
        // system settings.
        onPermissionResult(ctx, refreshTickState, it)
    }

    val pairingState = remember { mutableStateOf(PairingState()) }
    var pairing by pairingState
    val inviteFailureState = remember { mutableStateOf<Line?>(null) }
    var inviteFailure by inviteFailureState
    val inviteSendingState = remember { mutableStateOf(false) }
    var inviteSending by inviteSendingState
    val addingCodeState = remember { mutableStateOf(false) }
    var addingCode by addingCodeState
    // The slot tracks the pairing attempt currently in flight. pair fills it and releases it, and
    // slot.out is a key of the link effect below.
    val slotState = remember { mutableStateOf(PairingSlot()) }
    var slot by slotState
    val pairJob = remember { mutableStateOf<Job?>(null) }
    var pairingNotice by remember { mutableStateOf<String?>(null) }

    // slot.out is a key, so a link that got WAIT while an attempt was out is tried again when that
    // attempt ends.
    LaunchedEffect(entryCode, slot.out) {
        if (entryCode != null) {
            val nowSignedIn = Hon.identity.signedIn
            val out = slot.out
            when (linkAction(entryCode, nowSignedIn, out?.code)) {
                LinkAction.ADD_FORM -> {
                    // The code is normalised by InviteCode.forRequest, with the raw link text as
                    // fallback. When prefilledFromLink returns null, the current pairing state is
                    // kept.
                    pairing = pairing.prefilledFromLink(
                        InviteCode.forRequest(entryCode) ?: entryCode,
                        nowSignedIn,
                    ) ?: pairing
                    // Only ADD_FORM opens the add form. JOIN_FORM only prefills the fields of the
                    // pairing screen.
                    addingCode = true
                }
                LinkAction.JOIN_FORM -> {
                    pairing = pairing.prefilledFromLink(
                        InviteCode.forRequest(entryCode) ?: entryCode,
                        nowSignedIn,
                    ) ?: pairing
                }
                // WAIT leaves the link untaken, so onEntryLinkTaken is not called and the link
                // survives until the slot frees up.
                LinkAction.WAIT -> return@LaunchedEffect
                LinkAction.ALREADY_SENDING -> Probe.log.line("link: the invite already going out")
                LinkAction.IGNORE -> Probe.log.line("link ignored: signed in, or not a link we take")
            }
            // Every branch except WAIT reaches this, including the ones that only log, so the
            // caller can drop the link.
            onEntryLinkTaken()
        }
    }

    // The key of the last reported pairing failure is kept so it can be reported cleared later.
    // Because it is saveable, the report can still be cleared after a restore.
    val pairingReportKeyState = rememberSaveable { mutableStateOf<String?>(null) }
    var pairingReportKey by pairingReportKeyState
    LaunchedEffect(pairing.failure) {
        // Once the pairing failure disappears, the earlier report is cleared and the key is
        // dropped, so it is cleared at most once.
        if (pairing.failure == null) {
            pairingReportKey?.let {
                Hon.reportCleared(it)
                pairingReportKey = null
            }
        }
    }

    val liveNotice by LiveCalls.notice.collectAsState()
    val unsentCount by UnsentCalls.count.collectAsState()

    // The unsent-calls announcement does file work, so it runs on the IO dispatcher on each
    // resume.
    LaunchedEffect(resumeTick) {
        withContext(Dispatchers.IO) { UnsentCalls.announce() }
    }

    // The produced state restarts whenever session changes. It is null without a session;
    // otherwise it follows each emission of that session's ui flow until the session is replaced.
    val callUi by produceState<CallUi?>(null, session) {
        val current = session
        if (current == null) {
            value = null
            return@produceState
        }
        current.ui.collect { value = it }
    }

    // Once the live call gets going, every sheet over Home closes.
    LaunchedEffect(session) {
        // The effect suspends until the call first reaches the Live phase. If session changes
        // before that, the effect is cancelled and nothing closes.
        val current = session ?: return@LaunchedEffect
        current.ui.first { it.phase is CallPhase.Live }
        showingSettings = false
        seeingRecentCalls = false
        ringThroughId = null
        reviewingAgreement = false
        agreementError = null
        seeingSummaries = false
        webLink = webLink.closed()
    }

    val ringRegistration by Hon.ringRegistration.collectAsState()
    val unsavedStop by Hon.unsavedStop.collectAsState()
    val agreementNotice by Hon.agreementNotice.collectAsState()

    // The recordings root is resolved once and reused by polling and salvage.
    val callsRoot = remember { RecordRuntime.callsRoot(ctx) }
    val diskFailureState = remember { mutableStateOf<OutsideAsk?>(null) }
    var diskFailure by diskFailureState
    val diskFixingState = remember { mutableStateOf(false) }
    var diskFixing by diskFixingState

    // Polls the recordings folder while Home is up.
    LaunchedEffect(resumeTick, signedIn, screen) {
        // signedIn and screen are fixed for each run of this effect, so the loop keeps going until
        // a key changes and cancels it. It checks the folder every 3000 ms while home is shown.
        while (signedIn && screen == MainScreen.HOME) {
            readDiskFailure(callsRoot, diskFailureState)
            delay(3000L)
        }
    }

    LaunchedEffect(resumeTick) { Hon.wakeCrashReports() }

    // A disk failure is reported only when its line offers a fix. The key is built from the ask's
    // kind, subject and text, so the same failure keeps the same key.
    val diskKey = diskFailure?.let { ask ->
        ask.line().takeIf { it.fix != null }?.let { AutoReport.outsideKey(ask.kind, ask.about, it.text) }
    }
    // The report is sent while the key is shown. A key of null sends nothing.
    ReportedWhileShown(diskKey) { key ->
        diskFailure?.let { ask ->
            Hon.reportOutside(key, ask.kind, about = ask.about, failure = ask.failure.raw)
        }
    }

    // The ring failure counts only when its card is actually visible: on home, outside the add
    // form, with no disk failure shown, and with the card in Failure state.
    val ringKey = if (screen == MainScreen.HOME && !addingCode && diskFailure == null &&
        ringCard(ringRegistration) == RingCard.Failure
    ) {
        // The key joins text and detail with "|". Two failures with the same text but a different
        // detail therefore get separate reports.
        ringFailureWords(ringRegistration).takeIf { it.fix != null }
            ?.let { AutoReport.outsideKey("ring", null, it.text + "|" + it.detail) }
    } else {
        null
    }
    ReportedWhileShown(ringKey) { key -> Hon.reportOutside(key, "ring") }

    // The invite failure is reported under the same visibility rule that MainBody uses to show the
    // invite card, and only when it offers a fix.
    val inviteKey = inviteFailure?.takeIf {
        screen == MainScreen.HOME && !addingCode && homeShowsRingAndInviteCards(diskFailure) && it.fix != null
    }?.let { AutoReport.outsideKey("invite", null, it.text + "|" + it.detail) }
    ReportedWhileShown(inviteKey) { key -> Hon.reportOutside(key, "invite") }

    // Each new non-null stop is reported once, under a key derived from the stop itself.
    LaunchedEffect(unsavedStop) {
        val stop = unsavedStop ?: return@LaunchedEffect
        Hon.reportCall(AutoReport.inCallKey(stop), stop)
    }

    // Every call button on home and in the lists goes through this lambda, so all taps take the
    // same microphone and dial-guard path.
    val onCall = { person: Person ->
        tapped(
            me, ctx, micForDial, pendingDialState, pendingDialFingerState, scope, dialStartingState,
            keepHomeForDialState, person,
        )
    }
    if (screen == MainScreen.HOME && seeingRecentCalls) {
        // Calling from the full list closes it before dialing, so the home screen is underneath
        // when the call screen opens.
        RecentsScreen(
            rows,
            people,
            {
                seeingRecentCalls = false
                onCall(it)
            },
            { scope.launch { clearCallHistory(history) } },
            { seeingRecentCalls = false },
        )
    }

    // Failures and clears build their keys from the same kind, id and words. A clear for an
    // edition therefore matches its report only when the words are identical.
    val onEditionFailure = { id: String, failure: String, words: String ->
        Hon.reportOutside(
            AutoReport.outsideKey("edition", id, words),
            "edition",
            about = id,
            failure = failure,
        )
    }
    val onEditionCleared = { id: String, words: String ->
        Hon.reportCleared(AutoReport.outsideKey("edition", id, words))
    }
    // Web sign-in keys use no id. One failure wording maps to one key, whichever sheet shows the
    // panel.
    val onWebSignInFailure = { failure: String, words: String ->
        Hon.reportOutside(
            AutoReport.outsideKey("web-sign-in", null, words),
            "web-sign-in",
            failure = failure,
        )
    }
    val onWebSignInCleared = { words: String ->
        Hon.reportCleared(AutoReport.outsideKey("web-sign-in", null, words))
    }

    // The summaries sheet needs the notifications fact so its row can reflect whether
    // notifications are allowed.
    if (screen == MainScreen.HOME && signedIn && seeingSummaries) {
        SummariesSheet(
            summaries,
            facts.notifications,
            onEditionFailure,
            { seeingSummaries = false },
            { WebSignInPanel(null, onWebSignInFailure, onWebSignInCleared) },
            onEditionCleared,
        )
    }

    // This sheet passes the link code to the panel. The panel inside the summaries sheet gets
    // none.
    if (screen == MainScreen.HOME && signedIn && webLink.showing) {
        WebSignInSheet(
            { WebSignInPanel(webLink.code, onWebSignInFailure, onWebSignInCleared) },
            { webLink = webLink.closed() },
        )
    }

    if (screen == MainScreen.HOME && signedIn) {
        val id = ringThroughId
        if (id != null) {
            // If the person is no longer in the list, or RingThroughCard.of gives null, nothing
            // shows. ringThroughId stays set in that case.
            val person = people.firstOrNull { it.id == id }
            val card = person?.let { RingThroughCard.of(it) }
            card?.let {
                RingThroughSheet(it, { ringThroughId = null })
            }
        }
    }

    if (showingSettings && signedIn) {
        val review = Hon.consent.store.agreementForReview
        // The owner is the single person, counting me plus people without duplicate ids, whose id
        // is in the review's owner ids. With zero or two matches, owner is null and the universal
        // sheet is built without a name.
        val owner = (listOfNotNull(me?.asPerson()) + people)
            .distinctBy { it.id }
            .filter { (review?.ownerIds ?: emptySet()).contains(it.id) }
            .singleOrNull()
        // A stored sheet is used first. Otherwise one is built from the review's words version,
        // and with no review the sheet is null.
        val sheet = review?.sheet ?: review?.let { ConsentWords.universalSheet(it.wordsVersion, owner?.name) }
        // This counter ticks once a second for as long as settings are open, and stops when the
        // branch leaves composition.
        val callTick by produceState(0) {
            while (true) {
                delay(1000L)
                value += 1
            }
        }
        // Read so the sheet recomposes every second.
        callTick
        // The settings sheet gets the agreement sheet, a sign-out action, a close action and the
        // current agreement error.
        SettingsContent(
            sheet,
            {
                // The screen is reset only after signOut returns, so a sign-out that suspends or
                // throws leaves every sheet and pairing field as it was.
                scope.launch {
                    Hon.signOut()
                    signedIn = false
                    showingSettings = false
                    seeingRecentCalls = false
                    ringThroughId = null
                    reviewingAgreement = false
                    agreementError = null
                    seeingSummaries = false
                    webLink = webLink.closed()
                    addingCode = false
                    pairing = PairingState()
                    slot = PairingSlot()
                    pairingNotice = null
                    loaded = false
                    // Raising consentTick makes askUniversal read the store again for the
                    // signed-out state.
                    consentTick += 1
                }
            },
            { showingSettings = false },
            agreementError,
            canSignOut = canSignOut(session),
        )
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(HonColors.screen)
            .systemBarsPadding(),
    ) {
        // The bar for returning to a call sits above the screen body and outside the scrolling
        // area.
        CallReturnBar()
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // The scroll state is remembered outside both branches, so switching between the
            // refreshable and the plain body keeps the scroll position.
            val scroll = rememberScrollState()
            val body = @Composable {
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(scroll),
                ) {
                    // MainBody gets plain values for display and the state holders themselves, so
                    // its buttons can write back into MainRoot's state.
                    MainBody(
                        screen,
                        facts,
                        permissions,
                        callUi,
                        liveNotice,
                        unsentCount,
                        summaryRows,
                        agreementNotice,
                        rows,
                        inviteSending,
                        diskFixing,
                        ctx, scope, summaries, history, me, people, refreshTickState, skippedState, pairingState,
                        signedInState, slotState, pairingReportKeyState, addingCodeState, refreshingState, loadedState,
                        consentTickState, pairJob, reviewingAgreementState, agreementErrorState, agreementDeferredState,
                        me != null && canNameOwner, ringRegistration, unsavedStop != null, diskFailureState,
                        diskFixingState, callsRoot, inviteFailureState, inviteSendingState, onCall,
                        onSettings = { showingSettings = true },
                        onRingThrough = { ringThroughId = it.id },
                        onSummaries = { seeingSummaries = true },
                        onSeeAll = { seeingRecentCalls = true },
                    )
                }
            }
            // Pull-to-refresh is offered only on home outside the add form. Its spinner follows
            // refreshing, which refresh sets and clears.
            if (screen == MainScreen.HOME && !addingCode) {
                PullToRefreshBox(
                    refreshing,
                    { scope.launch { refresh(refreshingState, history, summaries, loadedState, consentTickState) } },
                    Modifier.fillMaxSize(),
                ) {
                    body()
                }
            } else {
                body()
            }
        }
    }
}

// State accessors and handlers used by the main screen.
@Suppress("NOTHING_TO_INLINE")
inline fun getTick(state: MutableIntState): Int = state.intValue

/**
 * Reads the skipped-steps holder. Like the one-line helpers around it, it only touches the
 * holder's value.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun getOnboardingSteps(state: MutableState<Set<OnboardingStep>>): Set<OnboardingStep> = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun isNotified(state: MutableState<Boolean>): Boolean = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun setNotified(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Reads a tick holder's count. refresh uses it together with setRefreshTick to add one to the
 * consent tick.
 */
internal fun getRefreshTick(state: MutableIntState): Int = state.intValue

@Suppress("NOTHING_TO_INLINE")
inline fun isSyncing(state: MutableState<Boolean>): Boolean = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun setSynced(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Suppress("NOTHING_TO_INLINE")
inline fun isBusy(state: MutableState<Boolean>): Boolean = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Reading a holder's value inside composition subscribes the caller to changes of that holder.
 */
internal fun isLoading(state: MutableState<Boolean>): Boolean = state.value

internal inline fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Suppress("NOTHING_TO_INLINE")
inline fun getQuery(state: MutableState<String>): String = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun isShowingSheet(state: MutableState<Boolean>): Boolean = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun setShowingSheet(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Returns the sheet held in a nullable holder. The holder may be empty.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun getWebLink(state: MutableState<WebLinkSheet?>): WebLinkSheet? = state.value

/** Reloads people, call history and summaries, then marks the screen synced and bumps the consent tick. */
internal suspend fun refresh(
    busy: MutableState<Boolean>,
    history: CallHistory,
    summaries: Summaries,
    synced: MutableState<Boolean>,
    consentTick: MutableIntState,
) {
    // The coroutineScope block ends only after the summaries child and both direct reloads have
    // finished. Summaries reload alongside people, and people then history reload in turn.
    setBusy(busy, true)
    coroutineScope {
        launch { refreshSummaries(summaries) }
        Hon.refreshPeople()
        history.refresh()
    }
    // These lines run only when all three reloads complete without throwing.
    setSynced(synced, true)
    // The consent tick is raised here so askUniversal reads the store again now that people and
    // consent data are fresh.
    setRefreshTick(consentTick, getRefreshTick(consentTick) + 1)
    setBusy(busy, false)
}

@Suppress("NOTHING_TO_INLINE")
inline fun isSearching(state: MutableState<Boolean>): Boolean = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun setSearching(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Suppress("NOTHING_TO_INLINE")
inline fun isMuted(state: MutableState<Boolean>): Boolean = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun setMuted(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Suppress("NOTHING_TO_INLINE")
inline fun getNote(state: MutableState<String?>): String? = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun isKeepHomeForDial(state: MutableState<Boolean>): Boolean = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun setKeepHomeForDial(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Suppress("NOTHING_TO_INLINE")
inline fun getPerson(state: MutableState<Person?>): Person? = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun getFingerAt(state: MutableState<Long?>): Long? = state.value

internal fun isDialStarting(state: MutableState<Boolean>): Boolean = state.value

internal inline fun setDialStarting(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * dialNow starts a dial for the person, unless one is already starting. fingerAt is the tap time
 * passed on to CallControls.dial.
 */
private fun dialNow(
    scope: CoroutineScope,
    dialStarting: MutableState<Boolean>,
    keepHomeForDial: MutableState<Boolean>,
    context: Context,
    person: Person,
    fingerAt: Long? = null,
) {
    // The dial-starting flag lets only one dial begin at a time. A second tap while the first is
    // starting returns here.
    if (isDialStarting(dialStarting)) return
    setDialStarting(dialStarting, true)
    setKeepHomeForDial(keepHomeForDial, true)
    // The account generation is captured at the tap. The active check passes only while the same
    // account stays signed in.
    val generation = Hon.accountGeneration
    scope.launch {
        try {
            LiveCalls.homeDial.start(
                peer = person,
                generation = generation,
                active = { Hon.identity.signedIn && Hon.accountGeneration == generation },
                check = { requireAgreement(person) },
            ) { given ->
                setKeepHomeForDial(keepHomeForDial, false)
                CallControls.dial(context, person, given, fingerAt)
                // NEW_TASK lets a plain Context start the activity. CLEAR_TOP reuses an existing
                // CallActivity in the task rather than stacking another one.
                context.startActivity(
                    Intent(context, CallActivity::class.java)
                        .putExtra(CallActivity.EXTRA_CALLER, person.name)
                        .putExtra(CallActivity.EXTRA_ONGOING, true)
                        .putExtra(CallActivity.EXTRA_DIALING, true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                )
            }
        } finally {
            // Both flags are reset on every exit, whether start returns, throws or is cancelled.
            setDialStarting(dialStarting, false)
            setKeepHomeForDial(keepHomeForDial, false)
        }
    }
}

/**
 * tapped handles a call tap. It dials at once when the microphone is granted, asks for it first
 * when not, and does nothing when no one is signed in.
 */
fun tapped(
    me: Me?, context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>,
    personState: MutableState<Person?>, fingerAtState: MutableState<Long?>, scope: CoroutineScope,
    dialStarting: MutableState<Boolean>, keepHomeForDial: MutableState<Boolean>,
    person: Person,
) {
    // The stamp is taken before the checks, so it records the moment of the tap even if a
    // permission request comes before the dial.
    val stamp = FingerTrace.dial()
    if (me == null) return
    when (dialStep(false, SystemState.granted(context, Manifest.permission.RECORD_AUDIO))) {
        DialStep.ASK_CONSENT -> return
        // The person and stamp are stored before the request opens, and the micForDial result
        // callback dials with them.
        DialStep.ASK_MICROPHONE -> {
            setPerson(personState, person)
            setFingerAt(fingerAtState, stamp)
            launcher.launch(Manifest.permission.RECORD_AUDIO)
        }
        DialStep.DIAL -> dialNow(scope, dialStarting, keepHomeForDial, context, person, stamp)
    }
}

/**
 * onPermissionResult always raises the tick so facts are read again. It opens system settings only
 * when the activity is known.
 */
internal fun onPermissionResult(context: Context, tick: MutableIntState, result: Map<String, Boolean>) {
    setTick(tick, getTick(tick) + 1)
    val activity = context as? Activity ?: return
    result.filterValues { !it }.keys.takeIf { it.isNotEmpty() }?.let { denied ->
        if (denied.any(activity::shouldShowRequestPermissionRationale)) return@let
        // For example, if RECORD_AUDIO was denied with no rationale left, the microphone settings
        // open. If notifications were denied at all, their settings take precedence.
        val target = if (Manifest.permission.POST_NOTIFICATIONS in denied) {
            OnboardingStep.NOTIFICATIONS
        } else {
            OnboardingStep.MICROPHONE
        }
        SystemState.open(context, SystemState.settingsIntent(context, target))
    }
}

/**
 * onStep handles one onboarding step. It asks for runtime permissions where the platform allows
 * and otherwise opens a settings page.
 */
internal fun onStep(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    tick: MutableIntState,
    step: OnboardingStep,
) {
    when (step) {
        OnboardingStep.NOTIFICATIONS -> {
            // Notification permission can be requested at runtime from API 33 on. Older versions
            // go to the settings page instead.
            if (Build.VERSION.SDK_INT >= 33) {
                launcher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
            } else {
                SystemState.open(context, SystemState.settingsIntent(context, step))
            }
        }
        // Only permissions not yet granted are requested. When both are granted, nothing launches.
        OnboardingStep.MICROPHONE -> listOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.BLUETOOTH_CONNECT,
        ).filterNot { SystemState.granted(context, it) }.takeIf { it.isNotEmpty() }?.let {
            launcher.launch(it.toTypedArray())
        }
        // The step's own settings page is tried first, then the app settings page.
        OnboardingStep.FULL_SCREEN -> if (!SystemState.open(
                context,
                SystemState.settingsIntent(context, step),
            ) && !SystemState.open(context, SystemState.appSettings(context))
        ) return
        // If the step's page cannot open, the general battery optimisation list is tried instead.
        OnboardingStep.BATTERY -> if (!SystemState.open(
                context,
                SystemState.settingsIntent(context, step),
            )
        ) {
            SystemState.open(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }
        OnboardingStep.SAMSUNG_BATTERY -> {
            // The open is recorded before navigating, and the tick is raised afterwards, so facts
            // reflect that the step was visited.
            SystemState.rememberSamsungOpened()
            if (!SystemState.open(
                    context,
                    SystemState.settingsIntent(context, step),
                )
            ) {
                SystemState.open(context, Intent(Settings.ACTION_SETTINGS))
            }
            setTick(tick, getTick(tick) + 1)
        }
    }
}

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

/**
 * The shown pairing state is derived from the raw state, sign-in, and whether an attempt is out.
 * The stored state itself is never altered by the view.
 */
private fun pairingView(
    pairing: MutableState<PairingState>,
    signedIn: MutableState<Boolean>,
    slot: MutableState<PairingSlot>,
): PairingState = pairing.value.viewWith(signedIn.value, slot.value.out != null)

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
    // begin returns null when no attempt may start, and then nothing changes. Otherwise it yields
    // the new slot and the request to send.
    val (slot, request) = slotState.value.begin(pairingState.value) ?: return
    val reportKey = reportKeyState.value
    // An older failure report is cleared before retrying, so a stale report does not linger over
    // the new attempt.
    if (reportKey != null) {
        Hon.reportCleared(reportKey)
        reportKeyState.value = null
    }
    // The state is captured before the restart, so the name sent is the one shown at the tap.
    val current = pairingState.value
    val generation = Hon.accountGeneration
    slotState.value = slot
    pairingState.value = current.restarted(request.attempt)
    // The job is stored so other code can reach the running attempt.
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
                // A stale outcome, such as one that returns after an account change, changes
                // nothing. The finally block still frees the slot.
                PairOutcome.Stale -> Unit
                PairOutcome.SignedIn -> {
                    signedInState.value = true
                    // The add form closes only if no newer attempt has started since this one
                    // began.
                    if (pairingState.value.attempt == request.attempt) {
                        addingCodeState.value = false
                    }
                    pairingState.value = pairingState.value.settled(request, outcome)
                    refresh(refreshingState, history, summaries, loadedState, consentTickState)
                }
                is PairOutcome.Failed -> {
                    pairingState.value = pairingState.value.settled(request, outcome)
                    val report = outcome.report()
                    // A failure is reported only if it is still the one shown and the account
                    // hasn't changed. The key is kept so the clearing effect can report it cleared
                    // later.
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
            // The slot is released however the attempt ends. That changes slot.out, which lets a
            // waiting entry link run.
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
    callsRoot: File,
    outsideAsk: MutableState<OutsideAsk?>,
) {
    // The folder checks run on the IO dispatcher. A recording whose id matches the live call's id
    // is passed as in-call to HomeFailures.callWaiting.
    val found = withContext(Dispatchers.IO) {
        val inCall = HomeFailures.callWaiting(callsRoot) { id ->
            id == LiveCalls.current.value?.callId
        }
        HomeFailures.pick(inCall, HomeFailures.uploadRefused(callsRoot, Hon.identity.me()?.id))
    }
    // The holder is written only on change, so the 3-second polling does not recompose home each
    // time.
    if (found != outsideAsk.value) outsideAsk.value = found
}

/** Web sign-in sheet without a link code. */
@Composable
internal fun webSignInNoCode(onSignIn: suspend (String) -> Unit, onCancel: suspend () -> Unit) =
    WebSignInContent(Hon.webSignIn, onSignIn, onCancel = onCancel)

/**
 * Passes the sheet's current link code to the web sign-in content.
 */
@Composable
internal fun webSignInWithCode(
    onSignIn: suspend (String) -> Unit,
    onCancel: suspend () -> Unit,
    codeState: MutableState<WebLinkSheet>,
) = WebSignInContent(Hon.webSignIn, onSignIn, codeState.value.code, onCancel)

/**
 * canSignOut derives its answer from three facts: a session exists, the session is over, and
 * RingService holds a call.
 */
private fun canSignOut(call: CallSession?): Boolean =
    canSignOut(call != null, call?.isOver() == true, RingService.hasCall())

/**
 * The app root's scrolling column — onboarding → new invite → joining (consent) → home.
 */
@Composable
private fun MainBody(
    screen: MainScreen,
    facts: SystemFacts,
    stepLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    ui: CallUi?,
    liveNotice: String?,
    unsentCount: Int,
    summaryRows: List<EditionRow>,
    agreementNotice: String?,
    rows: List<RecentCallRow>,
    inviteSending: Boolean,
    diskFixing: Boolean,
    context: Context,
    scope: CoroutineScope,
    summaries: Summaries,
    history: CallHistory,
    me: Me?,
    people: List<Person>,
    stepRequest: MutableIntState,
    skippedSteps: MutableState<Set<OnboardingStep>>,
    pairing: MutableState<PairingState>,
    signedIn: MutableState<Boolean>,
    slot: MutableState<PairingSlot>,
    pairingReportKey: MutableState<String?>,
    addingPeople: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    joined: MutableState<Boolean>,
    consentTick: MutableIntState,
    pairJob: MutableState<Job?>,
    agreementShown: MutableState<Boolean>,
    consentError: MutableState<String?>,
    agreementDeferred: MutableState<Boolean>,
    agreementAsked: Boolean,
    ringRegistration: RingRegistration,
    unsavedStop: Boolean,
    outsideAsk: MutableState<OutsideAsk?>,
    salvaging: MutableState<Boolean>,
    callsRoot: File,
    inviteFailure: MutableState<Line?>,
    inviteSendingState: MutableState<Boolean>,
    onCall: (Person) -> Unit,
    onSettings: () -> Unit,
    onRingThrough: (Person) -> Unit,
    onSummaries: () -> Unit,
    onSeeAll: () -> Unit,
) {
    // The column applies keyboard padding, so the forms move above the soft keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .padding(horizontal = 20.dp)
            .padding(bottom = 24.dp)
    ) {
        when (screen) {
            MainScreen.ONBOARDING -> OnboardingContent(
                Onboarding.steps(facts),
                { step: OnboardingStep -> onStep(stepLauncher, context, stepRequest, step) },
                {
                    // Skipping marks every currently missing step as skipped and stores the set in
                    // SystemState, so onboarding counts as satisfied.
                    skippedSteps.value = Onboarding.missing(facts)
                    SystemState.skipped = skippedSteps.value
                },
            )

            // Name and code edits are applied through withName and withCode, which are told
            // whether an attempt is out.
            MainScreen.PAIRING -> PairingContent(
                pairingView(pairing, signedIn, slot),
                { name: String -> pairing.value = pairing.value.withName(name, slot.value.out != null) },
                { code: String -> pairing.value = pairing.value.withCode(code, slot.value.out != null) },
                {
                    pair(
                        scope, slot, pairing, pairingReportKey, signedIn, addingPeople, refreshing,
                        history, summaries, joined, consentTick, pairJob,
                    )
                },
            )

            MainScreen.CONSENT -> if (agreementAsked) {
                // agreementAsked is passed as me != null && canNameOwner, so me is never null
                // here.
                UniversalConsentContent(people, me!!) {
                    // Consuming the request before bumping consentTick keeps the next recomposition
                    // from routing back to this consent screen.
                    Hon.consumeAgreementRequest()
                    agreementShown.value = false
                    consentTick.intValue++
                }
            } else {
                // The spinner shows until the first full refresh has finished, and during any
                // later refresh.
                JoiningStatusContent(
                    !joined.value || refreshing.value,
                    consentError.value,
                    { scope.launch { refresh(refreshing, history, summaries, joined, consentTick) } },
                    {
                        // If deferUniversal throws, the lines after it are skipped. The request
                        // then stays pending and the error text shows instead.
                        try {
                            Hon.consent.store.deferUniversal()
                            Hon.consumeAgreementRequest()
                            agreementShown.value = false
                            agreementDeferred.value = true
                            consentTick.intValue++
                        } catch (_: Exception) {
                            consentError.value = "Couldn't save your choice. Please try again."
                        }
                    },
                )
            }

            MainScreen.HOME -> if (addingPeople.value) {
                AddInviteContent(
                    pairingView(pairing, signedIn, slot),
                    { code: String -> pairing.value = pairing.value.withCode(code, slot.value.out != null) },
                    {
                        pair(
                            scope, slot, pairing, pairingReportKey, signedIn, addingPeople, refreshing,
                            history, summaries, joined, consentTick, pairJob,
                        )
                    },
                    {
                        // Cancelling the add form also resets the pairing fields, so the next form
                        // opens empty.
                        addingPeople.value = false
                        pairing.value = PairingState()
                    },
                )
            } else {
                // The last-call card uses the session's Ended phase and recording screen, or
                // HIDDEN when there is no call state.
                val ended = ui?.phase as? CallPhase.Ended
                val ask = outsideAsk.value
                // HomeState gathers everything the home screen shows in one value, built from the
                // same facts as MainRoot's reporting keys.
                val home = HomeState(
                    me?.name ?: "",
                    orderedPeople(people),
                    joined.value,
                    ringCard(ringRegistration),
                    ringFailureWords(ringRegistration),
                    homeLastCall(ended, ui?.recording ?: RecordingScreen.HIDDEN, unsavedStop),
                    agreementNotice,
                    homeAgreementRequired(Hon.consent.store.hasRequiredAgreement, agreementNotice),
                    FaceBook(Hon.settings).settle(people, me?.id ?: "", Hon.peopleComplete),
                    Onboarding.unfinished(facts, skippedSteps.value),
                    if (ask != null) OutsideCard(ask.line(), diskFixing) else null,
                    SummariesRow.of(summaryRows, facts.notifications),
                    unsentCount,
                    liveNotice,
                )
                HomeContent(
                    home,
                    onCall,
                    { Hon.push.lastSentToken()?.let { Hon.ringOnThisPhone(it) } },
                    { addingPeople.value = true },
                    { launchSalvageForAsk(scope, outsideAsk, salvaging, context, callsRoot) },
                    {
                        // Clearing the skipped set brings the unfinished onboarding steps back
                        // onto home.
                        skippedSteps.value = emptySet()
                        SystemState.skipped = skippedSteps.value
                    },
                    onSettings,
                    { handleAgreementRequest(agreementAsked, agreementShown, joined, consentError) },
                    onRingThrough,
                    onSummaries,
                ) {
                    RecentsSection(rows, people, onCall, onSeeAll)
                }
                // The invite card shows only while the home screen shows its ring and invite cards,
                // which depends on whether an outside ask is pending.
                if (homeShowsRingAndInviteCards(outsideAsk.value)) {
                    inviteFailure.value?.let { FailureCard(it) }
                    SecondaryButton(if (inviteSending) "Creating invite..." else "Invite people", enabled = !inviteSending) {
                        scope.launch { shareInviteLink(context, inviteSendingState, inviteFailure) }
                    }
                }
                // The consent error and each stored consent failure are merged, with
                // identical texts shown once.
                val messages = listOfNotNull(consentError.value)
                    .plus(Hon.consent.store.consentFailures.values)
                    .distinct()
                // Each distinct message is shown once, in order: the consent error first, then the
                // store's failures.
                for (message in messages) {
                    Text(message, color = HonColors.Ink)
                }
            }
        }
    }
}

private fun setOutsideAsk(state: MutableState<OutsideAsk?>, value: OutsideAsk?) {
    state.value = value
}

/**
 * launchSalvageForAsk starts salvage for the pending outside ask, if its conditions hold.
 */
private fun launchSalvageForAsk(
    scope: CoroutineScope,
    outsideAsk: MutableState<OutsideAsk?>,
    salvaging: MutableState<Boolean>,
    context: Context,
    callsRoot: File,
) {
    // The ask and the recorder are read once at the tap, so the checks and the launch use the same
    // values.
    val ask = readOutsideAsk(outsideAsk)
    val recorder = RecordRuntime.recorder
    val about = ask?.about
    // Salvage starts only when the pending ask failed with CallWaiting and names whom it is
    // about, and a recorder exists; any other ask is left alone.
    if (ask?.failure != Failure.CallWaiting || about == null || recorder == null) return
    // A true salvaging flag means a salvage is already running, so a second one is never launched
    // for the same ask.
    if (readWaiting(salvaging)) return
    scope.launch {
        // salvageAndCheckDisk receives the salvaging flag and, after salvaging, reads the folder
        // again into the outside ask holder.
        salvageForAsk(salvaging, recorder, about, context, callsRoot, outsideAsk)
    }
}

/**
 * handleAgreementRequest runs when the agreement card on home is tapped. agreementRequest decides
 * with final argument true, and its answer opens the review, waits or shows an error.
 */
private fun handleAgreementRequest(
    owned: Boolean,
    open: MutableState<Boolean>,
    request: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    when (agreementRequest(owned, readAgreementFlag(request), true)) {
        // Setting this flag makes reviewingAgreement true, and mainScreenFor then shows the
        // consent screen.
        AgreementAction.OPEN -> setDialogOpen(open, true)
        // WAIT raises an agreement request. MainRoot's effect acts on it once the request can
        // open.
        AgreementAction.WAIT -> Hon.requestAgreement()
        AgreementAction.ERROR -> {
            setError(
                error,
                "HON Phone needs one named archive owner before you can call.",
            )
        }
    }
}

/** Runs [block] at once on the caller's thread until its first suspension. */
fun CoroutineScope.launchNow(block: suspend CoroutineScope.() -> Unit): Job =
    launch(start = CoroutineStart.UNDISPATCHED, block = block)

/**
 * Writes a tick holder. onPermissionResult and the Samsung step use it to raise the refresh tick.
 */
internal fun setTick(state: MutableIntState, value: Int) { state.intValue = value }

internal fun setRefreshTick(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * Stores the tap time that micForDial passes to dialNow after the request.
 */
internal fun setFingerAt(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun readAgreementFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Reads the pending outside ask that launchSalvageForAsk checks.
 */
private fun readOutsideAsk(state: MutableState<OutsideAsk?>): OutsideAsk? = state.value

/**
 * Reads the salvaging flag that decides whether a salvage is already running.
 */
private fun readWaiting(state: MutableState<Boolean>): Boolean = state.value

/** Salvages the recording the outside ask is about, then reads the disk again. */
private suspend fun salvageForAsk(
    salvaging: MutableState<Boolean>,
    recorder: CallRecorderImpl,
    about: String,
    context: Context,
    callsRoot: File,
    outsideAsk: MutableState<OutsideAsk?>,
) = salvageAndCheckDisk(salvaging, recorder, about, context, callsRoot, outsideAsk)

/**
 * Reads the collected call records.
 */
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

/**
 * Writes the skipped-steps holder only. SystemState.skipped is set separately by the callers
 * above.
 */
private fun setOnboardingSteps(state: MutableState<Set<OnboardingStep>>, value: Set<OnboardingStep>) {
    state.value = value
}

private fun setStatus(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setWebLinkSheet(state: MutableState<WebLinkSheet?>, value: WebLinkSheet?) {
    state.value = value
}

/**
 * Writes the agreement error, which settings and the home messages show.
 */
private fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readCallSession(state: State<CallSession?>): CallSession? = state.value

/**
 * Stores the person whom a microphone request will dial.
 */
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

/**
 * Writes a nullable slot holder. Unlike the slot in MainRoot, this holder may be empty.
 */
private fun setPairingSlot(state: MutableState<PairingSlot?>, value: PairingSlot?) {
    state.value = value
}

private fun setJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

private fun setMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Reads a call status holder that is never null.
 */
private fun readCallUi(state: State<CallUi>): CallUi = state.value

/**
 * Reads the ring registration holder, which home turns into its ring card.
 */
private fun readRingRegistration(state: State<RingRegistration>): RingRegistration = state.value
