/*
 * Keeps the current call session and a one-line user notice as observable state flows, decides
 * whether a home-screen dial may go ahead, and builds each live CallSession with its hooks for
 * consent, agreements, identity, tracing and audio. Callers build a session with create, then
 * publish it with set. postNotice writes the notice that the session's agreement-failure and
 * refusal hooks later read back. Inside create, every account-sensitive hook checks the signed-in
 * user and account generation captured at creation, so those hooks refuse once the user signs out
 * or switches accounts.
 */
package network.handsoff.phone.calls

import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import network.handsoff.phone.BuildConfig
import network.handsoff.phone.EncoderInfo
import network.handsoff.phone.Notifications
import network.handsoff.phone.Probe
import network.handsoff.phone.RingService
import network.handsoff.phone.TraceFiles
import network.handsoff.phone.record.RecordRuntime
import network.handsoff.phone.record.UploadScheduler
import network.handsoff.phone.seams.CallRecorder
import network.handsoff.phone.seams.CredentialSnapshot
import network.handsoff.phone.seams.DeviceCredentials

/**
 * Holds the current call and builds live call sessions.
 */
object LiveCalls {
    /**
     * Only set writes this flow, and set hands the session to HomeCallEnd.begin before publishing
     * it.
     */
    private val _current = MutableStateFlow<CallSession?>(null)
    /**
     * Null means no notice to show. create clears it at the start of each call, and postNotice
     * logs each line before setting it.
     */
    private val _notice = MutableStateFlow<String?>(null)

    val current: StateFlow<CallSession?> = _current
    val notice: StateFlow<String?> = _notice

    private val PROBE_PREFIXES = listOf("p1-", "p2-", "p3-", "h1-")

    val placementLine = PlacementLine()

    /**
     * The busy check gathers four facts and lets homeTapBusy decide: whether a session exists,
     * whether it is over, whether RingService holds a call, and whether the session's UI phase is
     * Incoming. A refusal becomes a notice built from the failed check and the caller's name.
     */
    val homeDial: HomeDialAdmission = HomeDialAdmission(
        line = placementLine,
        nowMs = { SystemClock.elapsedRealtime() },
        busy = {
            val session = current.value
            val sessionPresent = session != null
            val sessionOver = session != null && session.isOver()
            val serviceHasCall = RingService.hasCall()
            val ui = session?.ui?.value
            val phase = ui?.phase
            val onlyRinging = phase is CallPhase.Incoming
            homeTapBusy(sessionPresent, sessionOver, serviceHasCall, onlyRinging)
        },
        refused = { check, who -> postNotice(PlacementWords.refusal(check, who.name)) },
    )

    /**
     * For any callId, the result is true whenever Hon is ready and an identity is signed in.
     */
    fun isLive(callId: String): Boolean = Hon.isReady && Hon.identity.signedIn

    // A single-thread dispatcher gives history touches one ordered queue.
    private val historyThread: CoroutineDispatcher by lazy {
        // The thread is a daemon, so it does not keep the process alive. It is created on first
        // use.
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "hon-history").apply { isDaemon = true }
        }.asCoroutineDispatcher()
    }

    /**
     * This must be assigned before create runs, because create passes it straight to CallSession.
     */
    lateinit var recorder: CallRecorder

    /**
     * HomeCallEnd.begin runs before the flow changes, so collectors of current see the new session
     * only after begin has seen it.
     */
    fun set(s: CallSession?) { HomeCallEnd.begin(s); _current.value = s }

    fun clearNotice() { _notice.value = null }

    fun postNotice(line: String) {
        Probe.log.line("notice: $line")
        _notice.value = line
    }

    suspend fun create(context: android.content.Context, role: CallSession.Role, peer: Person,
               scope: CoroutineScope, media: MediaPort, ringback: Ringback = ToneRingback(),
               homeAgreement: Boolean = false): CallSession {
        // The notice is cleared here so that a line left from an earlier call cannot become this
        // call's agreementFailure text.
        Hon.init(context)
        clearNotice()
        var calledPerson = peer
        // create throws IllegalStateException when no one is signed in.
        val me = Hon.identity.me() ?: error("not signed in")
        val c = Hon.consent
        // The credentials are read once here. The SwitchboardClient keeps this snapshot for the
        // whole call, even if the stored credentials change later.
        val snapshot = Hon.identity.credentials.snapshot()
        val sb = SwitchboardClient(
            object : DeviceCredentials {
                override fun snapshot(): CredentialSnapshot = snapshot
            },
            trace = { Probe.log.line(it) })
        // admittedAccount compares against this value, so an account change after creation makes
        // the account checks fail.
        val generation = Hon.accountGeneration
        // This starts true only when the caller already knows the agreement holds, as with a home
        // dial.
        var firstDialAdmitted = homeAgreement
        // The withdraw hooks set this flag, and consentRead passes a reader of it to the consent
        // read.
        val seen = AtomicBoolean(false)

        // True only while the same account, at the same generation, is still signed in.
        fun admittedAccount(generation: Long, me: Me): Boolean =
            Hon.identity.signedIn && Hon.accountGeneration == generation &&
                Hon.identity.me()?.id == me.id

        // Hooks that capture calledPerson read the variable itself. After resolveIncomingPeer
        // replaces it, later consent, screening and withdrawal calls use the resolved person.
        return CallSession(
            role, calledPerson, me, sb, media, ringback, recorder,
            consentRead = { boundCall -> c.read(calledPerson, me, boundCall) { seen.get() } },
            screenOf = { far, choice, spokenClip, anyone ->
                c.screen(calledPerson, me, far ?: FarConsent.Unknown, choice, spokenClip, anyone)
            },
            scope = scope, clock = Probe.clock, log = { Probe.log.line(it) },
            withdrawConsent = { seen.set(true); c.withdraw(calledPerson) },
            withdrawConsentStart = { seen.set(true); c.withdrawAsync(calledPerson) },
            announceWithdrawal = { boundCall -> c.announceWithdrawal(calledPerson, boundCall) },
            cutoffs = Hon.cutoffs,
            retrySaves = { c.store.retrySaves() },
            keepSaving = { boundCall, onSaved -> Hon.keepSaving(boundCall, onSaved) },
            onEndPresentation = HomeCallEnd::ended,
            callingAgreement = suspend {
                // This passes only if the account still matches and the agreement check succeeds.
                admittedAccount(generation, me) && Hon.requireCallingAgreement(calledPerson)
            },
            placementAgreement = suspend {
                // The flag is read and cleared before the account test runs, so even a failed
                // first check uses it up. For example, with homeAgreement true, the first check
                // may pass on hasCallingAgreement, but the second and later checks always call
                // requireCallingAgreement.
                val first = firstDialAdmitted
                firstDialAdmitted = false
                // Only the first check may rely on the already known agreement.
                admittedAccount(generation, me) &&
                    (first && Hon.hasCallingAgreement(calledPerson) ||
                        Hon.requireCallingAgreement(calledPerson))
            },
            localCallingAgreement = { admittedAccount(generation, me) &&
                Hon.hasCallingAgreement(calledPerson) },
            agreementFailure = {
                notice.value ?: "HON Phone needs this agreement before you can call."
            },
            resolveIncomingPeer = {
                val incoming = IncomingCaller(
                    cachedPeople = { Hon.people.value },
                    refresh = { admittedAccount(generation, me) && Hon.refreshPeople() },
                    refreshFailed = { postNotice("Couldn't check your recording agreement. Try again.") },
                    unknown = { postNotice("This call is no longer available.") },
                    peopleComplete = { Hon.peopleComplete },
                ).resolve(calledPerson)
                if (incoming != null && admittedAccount(generation, me)) {
                    // The peer is replaced only after a second account check, because resolve may
                    // refresh people over the network while the account changes.
                    calledPerson = incoming
                    incoming
                } else {
                    // Null covers both an unresolved caller and an account that changed during the
                    // lookup.
                    null
                }
            },
            authorizeIncoming = { boundCall ->
                try {
                    // The account is checked before and after the switchboard query, because the
                    // user may sign out while the query is waiting.
                    admittedAccount(generation, me) &&
                        !sb.events(boundCall, "").ended &&
                        admittedAccount(generation, me)
                } catch (failure: CancellationException) {
                    // Cancellation is rethrown so that coroutine cancellation keeps propagating
                    // instead of counting as a refused call.
                    throw failure
                } catch (failure: Exception) {
                    // Any other failure refuses the call and tells the user the call is gone.
                    postNotice("This call is no longer available.")
                    false
                }
            },
            admissionActive = { admittedAccount(generation, me) },
            onAgreementRefused = { line ->
                if (line != null && admittedAccount(generation, me) &&
                    notice.value == "HON Phone needs this agreement before you can call."
                ) {
                    // The system notification appears only while the account still matches and the
                    // notice still holds the same agreement text that agreementFailure returns
                    // when no notice is set.
                    Notifications.showAgreementRequired(context, line)
                }
            },
            deferIncomingMedia = false,
            consentLocal = {
                if (admittedAccount(generation, me)) c.localRead(calledPerson, me) else null
            },
            openTrace = TraceFiles.forSession(
                RecordRuntime.callsRoot(context),
                { SystemClock.elapsedRealtimeNanos() / 1e9 },
                { me.id },
                { UploadScheduler.kick(context) },
                { Probe.log.line(it) },
            ),
            traceIdentity = {
                mapOf(
                    "build" to "20",
                    "version" to "0.6.0",
                    "device" to android.os.Build.MODEL,
                    "os" to "Android ${android.os.Build.VERSION.RELEASE} " +
                        "(SDK ${android.os.Build.VERSION.SDK_INT})",
                )
            },
            encoderLine = { EncoderInfo.opened },
            startNotes = { Hon.supportTraceNotes() },
            announcer = SpokenLines(
                context = context,
                log = { Probe.log.line(it) },
            ),
            audioContext = Dispatchers.IO,
            journalContext = Dispatchers.IO,
            historyContext = historyThread,
            consentContext = Dispatchers.IO,
            keepAtAnswer = BuildConfig.KEEP_AT_ANSWER,
            neutralLineApproved = CaptureWords.NEUTRAL_LINE_APPROVED,
            agreementOwner = { c.store.callOwner(me.asPerson(), calledPerson)?.id },
        )
    }

    /** Live calls are never probes. */
    fun isProbe(callId: String): Boolean = false
}
