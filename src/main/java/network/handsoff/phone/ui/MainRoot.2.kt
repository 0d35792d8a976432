package network.handsoff.phone.ui

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.handsoff.phone.Probe
import network.handsoff.phone.RingService
import network.handsoff.phone.calls.AutoReport
import network.handsoff.phone.calls.CallHistory
import network.handsoff.phone.calls.CallHistoryRuntime
import network.handsoff.phone.calls.CallUi
import network.handsoff.phone.calls.ConsentWords
import network.handsoff.phone.calls.Hon
import network.handsoff.phone.calls.InviteCode
import network.handsoff.phone.calls.LiveCalls
import network.handsoff.phone.calls.Person
import network.handsoff.phone.calls.RingThroughCard
import network.handsoff.phone.calls.SummaryTap
import network.handsoff.phone.calls.WebLinkSheet
import network.handsoff.phone.core.Line
import network.handsoff.phone.record.RecordRuntime
import network.handsoff.phone.record.UnsentCalls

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
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    var refreshTick by remember { mutableIntStateOf(0) }
    // Re-read on each resume and after every permission result, since the permission launchers
    // below bump refreshTick.
    val facts = remember(refreshTick, resumeTick) { SystemState.read(ctx) }

    var skipped by remember { mutableStateOf(SystemState.skipped()) }

    var signedIn by remember { mutableStateOf(Hon.identity.signedIn) }
    LaunchedEffect(resumeTick) { signedIn = Hon.identity.signedIn }

    val me = remember(signedIn, resumeTick) { Hon.identity.me() }

    val people by Hon.people.collectAsState()

    var consentTick by remember { mutableIntStateOf(0) }
    var loaded by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }

    val history = remember {
        CallHistory(
            Hon.client,
            CallHistoryRuntime.observations(ctx),
            { Hon.identity.me()?.id ?: "" },
        )
    }
    val records by history.records.collectAsState()
    val rows = records.map { RecentsList.row(it) }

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

    LaunchedEffect(resumeTick, signedIn) {
        if (signedIn) refresh()
    }

    var reviewingAgreement by remember { mutableStateOf(false) }
    var showingSettings by remember { mutableStateOf(false) }
    var agreementError by remember { mutableStateOf<String?>(null) }
    // Keyed on the user id, so deferring the agreement lasts only for the current identity and
    // resets on sign-in as someone else.
    var agreementDeferred by remember(me?.id) { mutableStateOf(false) }

    // shouldAskUniversal is read from the store, not from Compose state, so these keys are what
    // make it be asked again.
    val askUniversal = remember(people, me, consentTick, signedIn, resumeTick, loaded) {
        me != null && Hon.consent.store.shouldAskUniversal
    }
    val canNameOwner = (me?.let {
        ConsentWords.universalOwner(it.asPerson(), people, Hon.consent.store.archive)
    }) != null

    val screen = mainScreenFor(
        Onboarding.satisfied(facts, skipped),
        signedIn,
        reviewingAgreement || askUniversal && !agreementDeferred,
    )

    val requestingAgreement by Hon.requestingAgreement.collectAsState()
    val session by LiveCalls.current.collectAsState()
    val hasSession = session != null
    val sessionOver = session?.isOver == true
    val duringCall = callInProgress(hasSession, sessionOver, RingService.hasCall())

    LaunchedEffect(resumeTick, people, loaded, requestingAgreement, signedIn, consentTick, duringCall) {
        val intent = (ctx as? Activity)?.intent
        if (intent != null && intent.getBooleanExtra("hon.openRecordingAgreement", false)) {
            if (agreementRequestOpens(duringCall)) {
                Hon.requestAgreement()
            }
            // The extra is dropped even when the request did not open during a call, so a later
            // resume does not act on the same intent twice.
            intent.removeExtra("hon.openRecordingAgreement")
        }
        if (signedIn && Hon.requestingAgreement.value) {
            // If the required agreement is already held, or a call is in progress, the request is
            // consumed without showing anything.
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
        // Only on Home, so a tap during onboarding or sign-in keeps its extras until Home is
        // reached.
        if (screen == MainScreen.HOME) {
            val intent = (ctx as? Activity)?.intent
            if (intent != null && RecentsNotice.requested(
                    intent.getBooleanExtra("network.handsoff.phone.OPEN_RECENT_CALLS", false),
                    intent.getStringExtra("type"),
                )
            ) {
                history.refresh()
                // The decision waits for the refreshed records, and the extras are removed only
                // afterwards.
                seeingRecentCalls = RecentsNotice.openAfterRefresh(history.records.value)
                intent.removeExtra("network.handsoff.phone.OPEN_RECENT_CALLS")
                intent.removeExtra("type")
            }
        }
    }

    // Opened from a summary notification.
    LaunchedEffect(resumeTick, screen, signedIn) {
        val intent = (ctx as? Activity)?.intent ?: return@LaunchedEffect
        val callId = SummaryTap.callId(
            intent.getStringExtra("network.handsoff.phone.OPEN_SUMMARY"),
            intent.getStringExtra("type"),
            intent.getStringExtra("call_id"),
        ) ?: return@LaunchedEffect
        // While signed in but not yet on Home, the extras are kept so the tap is handled once Home
        // shows.
        if (signedIn && screen != MainScreen.HOME) return@LaunchedEffect
        intent.removeExtra("network.handsoff.phone.OPEN_SUMMARY")
        intent.removeExtra("type")
        intent.removeExtra("call_id")
        // When signed out, the tap is dropped: its extras are already cleared and no summary
        // opens.
        if (!signedIn) return@LaunchedEffect
        seeingSummaries = true
        // Opened in the composable's scope so a later key change of this effect does not cancel
        // the load.
        scope.launch { summaries.open(callId) }
    }

    LaunchedEffect(webCode, signedIn) {
        val code = webCode ?: return@LaunchedEffect
        webLink = webLink.linked(code, signedIn)
        // Reported as taken only after the code is applied to the sheet state.
        onWebLinkTaken()
    }

    LaunchedEffect(signedIn) {
        // Signing out always hides the web sign-in sheet.
        if (!signedIn) webLink = webLink.closed()
    }

    var pendingDial by remember { mutableStateOf<Person?>(null) }
    var pendingDialFirst by remember { mutableStateOf<Long?>(null) }
    var dialStarting by remember { mutableStateOf(false) }
    // A resume means the earlier dial attempt has ended, so the starting flag is reset.
    LaunchedEffect(resumeTick) { dialStarting = false }

    val callPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val person = pendingDial
        // Cleared before dialing so a second result cannot dial the same person again.
        // pendingDialFirst is cleared only after dialNow has read it.
        pendingDial = null
        refreshTick += 1
        if (granted && person != null) {
            dialNow(person, pendingDialFirst)
        }
        pendingDialFirst = null
    }

    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        refreshTick += 1
    }

    var pairing by remember { mutableStateOf(PairingState()) }
    var inviteFailure by remember { mutableStateOf<Line?>(null) }
    var inviteSending by remember { mutableStateOf(false) }
    var addingCode by remember { mutableStateOf(false) }
    var slot by remember { mutableStateOf(PairingSlot()) }
    var pairingNotice by remember { mutableStateOf<String?>(null) }

    // Keyed on slot.out so that a WAIT result is tried again when the outgoing invite changes.
    LaunchedEffect(entryCode, slot.out) {
        if (entryCode != null) {
            val nowSignedIn = Hon.identity.signedIn
            val out = slot.out
            when (linkAction(entryCode, nowSignedIn, out?.code)) {
                LinkAction.ADD_FORM -> {
                    pairing = prefilledFromLink(
                        pairing,
                        InviteCode.forRequest(entryCode) ?: entryCode,
                        nowSignedIn,
                    ) ?: pairing
                    addingCode = true
                }
                LinkAction.JOIN_FORM -> {
                    pairing = prefilledFromLink(
                        pairing,
                        InviteCode.forRequest(entryCode) ?: entryCode,
                        nowSignedIn,
                    ) ?: pairing
                }
                // Returns without onEntryLinkTaken, so the link stays pending for the next run.
                LinkAction.WAIT -> return@LaunchedEffect
                LinkAction.ALREADY_SENDING -> Probe.log.line("link: the invite already going out")
                LinkAction.IGNORE -> Probe.log.line("link ignored: signed in, or not a link we take")
            }
            onEntryLinkTaken()
        }
    }

    var pairingReportKey by rememberSaveable { mutableStateOf<String?>(null) }
    // Once the pairing failure is gone, the earlier report is cleared exactly once and its key
    // forgotten.
    LaunchedEffect(pairing.failure) {
        if (pairing.failure == null) {
            pairingReportKey?.let {
                Hon.reportCleared(it)
                pairingReportKey = null
            }
        }
    }

    val liveNotice by LiveCalls.notice.collectAsState()
    val unsentCount by UnsentCalls.count.collectAsState()

    LaunchedEffect(resumeTick) {
        withContext(Dispatchers.IO) { UnsentCalls.recount() }
    }

    // Restarts when the session changes; with no session the value is null and nothing is
    // collected.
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
        val current = session ?: return@LaunchedEffect
        // Suspends until the call is answered. If the session changes first, this effect is
        // cancelled and nothing closes.
        current.ui.first { it.answered }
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

    val callsRoot = remember { RecordRuntime.callsRoot(ctx) }
    var diskFailure by remember { mutableStateOf<OutsideAsk?>(null) }
    var diskFixing by remember { mutableStateOf(false) }

    // Polls the recordings folder while Home is up.
    LaunchedEffect(resumeTick, signedIn, screen) {
        // signedIn and screen are the values captured when the effect started; a change restarts
        // the effect, which ends this loop.
        while (signedIn && screen == MainScreen.HOME) {
            readDiskFailure()
            delay(3000L)
        }
    }

    LaunchedEffect(resumeTick) { Hon.wakeCrashReports() }

    // Only a failure whose words offer a fix gets a report key; otherwise the key is null and
    // nothing is reported.
    val diskKey = diskFailure?.let { ask ->
        ask.line().takeIf { it.fix != null }?.let { AutoReport.outsideKey(ask.kind, ask.about, it.text) }
    }
    ReportedWhileShown(diskKey) { key ->
        diskFailure?.let { ask ->
            Hon.reportOutside(key, ask.kind, about = ask.about, failure = ask.failure.raw)
        }
    }

    // Reported only while the ring failure card can actually be seen: on Home, without the add
    // form, and with no disk failure shown.
    val ringKey = if (screen == MainScreen.HOME && !addingCode && diskFailure == null &&
        ringCard(ringRegistration) == RingCard.Failure
    ) {
        ringFailureWords(ringRegistration).takeIf { it.fix != null }
            ?.let { AutoReport.outsideKey("ring", null, it.text + "|" + it.detail) }
    } else {
        null
    }
    ReportedWhileShown(ringKey) { key -> Hon.reportOutside(key, "ring") }

    val inviteKey = inviteFailure?.takeIf {
        // Likewise, an invite failure is reported only when Home shows the invite card and the
        // failure has a fix.
        screen == MainScreen.HOME && !addingCode && homeShowsRingAndInviteCards(diskFailure) && it.fix != null
    }?.let { AutoReport.outsideKey("invite", null, it.text + "|" + it.detail) }
    ReportedWhileShown(inviteKey) { key -> Hon.reportOutside(key, "invite") }

    LaunchedEffect(unsavedStop) {
        val stop = unsavedStop ?: return@LaunchedEffect
        // Runs once per distinct unsavedStop value; null means there is nothing to report.
        Hon.reportCall(AutoReport.inCallKey(stop), stop)
    }

    if (screen == MainScreen.HOME && seeingRecentCalls) {
        RecentsScreen(
            rows,
            people,
            {
                // The sheet is closed before acting on the tap.
                seeingRecentCalls = false
                tapped(it)
            },
            { scope.launch { history.refresh() } },
            { seeingRecentCalls = false },
        )
    }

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

    if (screen == MainScreen.HOME && signedIn && webLink.showing) {
        WebSignInSheet(
            { WebSignInPanel(webLink.code, onWebSignInFailure, onWebSignInCleared) },
            { webLink = webLink.closed() },
        )
    }

    if (screen == MainScreen.HOME && signedIn) {
        val id = ringThroughId
        if (id != null) {
            // If the person is no longer in the list, no sheet shows, and ringThroughId stays set.
            val person = people.firstOrNull { it.id == id }
            val card = person?.let { RingThroughCard.of(it) }
            card?.let {
                RingThroughSheet(it, { ringThroughId = null })
            }
        }
    }

    if (showingSettings && signedIn) {
        val review = Hon.consent.store.agreementForReview
        // The current user comes first, so distinctBy keeps that entry over a duplicate in people.
        val owner = (listOfNotNull(me?.asPerson()) + people)
            .distinctBy { it.id }
            .filter { (review?.ownerIds ?: emptySet()).contains(it.id) }
            .singleOrNull()
        // A stored sheet wins; otherwise one is built from the review's words version. Both are
        // null when there is nothing to review.
        val sheet = review?.sheet ?: review?.let { ConsentWords.universalSheet(it.wordsVersion, owner?.name) }
        // The ticker lives only while settings are shown, and stops when the sheet leaves
        // composition.
        val callTick by produceState(0) {
            while (true) {
                delay(1000L)
                value += 1
            }
        }
        // Read so the sheet recomposes every second.
        callTick
        SettingsContent(
            sheet,
            {
                scope.launch {
                    // Local state is reset only after signOut returns, so the screen does not
                    // change while sign-out is still running.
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
                    // Bumping consentTick makes askUniversal be computed again for the signed-out
                    // state.
                    consentTick += 1
                }
            },
            { showingSettings = false },
            agreementError,
            signOutAllowed = signOutAllowed(),
        )
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(HonColors.screen)
            .systemBarsPadding(),
    ) {
        CallReturnBar()
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            val scroll = rememberScrollState()
            val body = @Composable {
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(scroll),
                ) {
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
                    )
                }
            }
            // Pull-to-refresh is offered only on Home without the add-code form. Both branches
            // share the same scroll state, so the scroll position survives a switch between them.
            if (screen == MainScreen.HOME && !addingCode) {
                PullToRefreshBox(
                    refreshing,
                    { scope.launch { refresh() } },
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
