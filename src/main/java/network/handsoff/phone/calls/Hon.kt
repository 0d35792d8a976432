package network.handsoff.phone.calls

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import network.handsoff.phone.HearingLive
import network.handsoff.phone.MiniJson
import network.handsoff.phone.Notifications
import network.handsoff.phone.Probe
import network.handsoff.phone.RingService
import network.handsoff.phone.record.RecordRuntime
import network.handsoff.phone.record.UploadScheduler
import network.handsoff.phone.record.UploadVisibility
import network.handsoff.phone.seams.CredentialSnapshot
import network.handsoff.phone.seams.DeviceCredentials
import network.handsoff.phone.seams.SupportPort

/**
 * The boundary to the HON switchboard, and the only thing the UI touches:
 * identity, pairing, ringing, agreements and support reports, built once
 * at init.
 */
object Hon {

    private const val ACKED_KEPT = 200
    private const val DETAIL_MAX = 16384
    const val HELD_BYTES_MAX = 524288
    private const val K_PEOPLE = "people.kept"
    private const val K_URL = "switchboard.url"
    const val NOTES_MAX = 8

    /** Shown when calling is refused because no archive owner is named. */
    const val NO_ARCHIVE_OWNER = "HON Phone needs one named archive owner before you can call."
    const val OWED_MAX = 30
    const val RECORDER_MAX = 30
    const val SNAPSHOT_MAX = 131072

    /** Bumped at every sign-out so work started for an older account can
     *  tell it is stale. */
    @Volatile
    var accountGeneration = 0L
        private set

    lateinit var appContext: Context
        private set
    lateinit var settings: KeyValueStore
        private set
    lateinit var identity: Identity
        private set
    lateinit var client: SwitchboardClient
        private set
    lateinit var push: PushRegistration
        private set
    private lateinit var consentAccounts: ConsentAccounts
    internal lateinit var outbox: SupportOutbox

    @Volatile
    private var crashReports: CrashReports? = null
    private var ready = false
    private var registering: Job? = null
    @Volatile internal var takeoverWanted = false
    private var owedBytes = 0
    internal var sending = false

    /** Your agreements, one flow per signed-in account id so two accounts
     *  never inherit each other's. Built on first use. */
    private val consentFlows = LinkedHashMap<String, ConsentFlow>()
    private val _requestingAgreement = MutableStateFlow(false)

    @Volatile
    var support: SupportDesk = NoSupportDesk
        private set

    /** Calls refused because phone focus turned on, kept per account id. */
    val focusRefusal: FocusRefusal by lazy {
        val first = LocalMissedQueue(
            PrefsKeyValueStore(appContext, "hon_focus"),
        )
        FocusRefusal(
            queue = first,
            person = { identity.me()?.id ?: "" },
            observe = { callId, reason ->
                CallHistoryRuntime.refused(
                    appContext,
                    callId,
                    reason,
                )
            },
            claim = { notice ->
                try {
                    client.claimLocalMissed(notice.callId, notice.reason)
                } catch (e: SwitchboardError) {
                    // These answers will not change on a retry, so the claim is settled as refused.
                    if (e.status in setOf(400, 401, 403, 404, 409)) false else null
                }
            },
            post = { Notifications.showFocusNotice(appContext, it) },
        )
    }

    /** The cutoffs this phone still owes the board, one outbox per
     *  signed-in account. */
    private val cutoffOutboxes = LinkedHashMap<String, CutoffOutbox>()

    /** Process-lived work the UI must never own. The supervisor means one
     *  failed piece of work cannot cancel the rest. */
    val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default
    )

    private val _ringing = MutableStateFlow<RingRegistration>(RingRegistration.Unknown)

    /** The save sweep: settled only when the agreement stores, every cutoff
     *  outbox and the recorder's pending stop have all saved. */
    private val saves: SaveKeeper = SaveKeeper(
        scope,
        {
            consentAccounts.retryPending() &&
                synchronized(cutoffOutboxes) {
                    // Every outbox is retried before the result is combined, so one failure does
                    // not stop the rest from retrying.
                    cutoffOutboxes.values.map { it.retrySaves() }.all { it }
                } &&
                // A sweep without a recorder has no pending stop to wait for.
                (RecordRuntime.recorder?.stopSavesSettled ?: true)
        },
        { Probe.log.line("hon: $it") },
    )
    private val unsaved = UnsavedStop(saves)
    private val _people = MutableStateFlow<List<Person>>(emptyList())
    private val _agreementNotice =
        MutableStateFlow<String?>(null)

    /** Whether the last people result was complete. */
    @Volatile
    var peopleComplete = true
        private set

    /** Set by [useTraceSource]; no trace note until then. */
    @Volatile
    private var traceSource: () -> String? = { null }

    @Volatile
    private var worker = newWorker()

    /** Reports handed over but not yet filed, by key. */
    private val owed = LinkedHashMap<String, Filing>()

    /** Keys acknowledged by support, kept so a retried hand-over is not
     *  filed twice. */
    private val acked = LinkedHashSet<String>()

    /** Keys cleared while their filing was still held; the clear is sent
     *  once the filing lands. */
    private val clearedWhileOwed = HashSet<String>()

    internal val toSend = LinkedHashSet<String>()

    /** Recorder reports not yet filed, by report key. */
    private val recorderOwed = LinkedHashMap<String, RecorderReport>()

    @Volatile
    private var recorderSink: SupportPort =
        SupportPort { callId, kind, detail ->
            outbox.report(callId, kind, detail)
        }

    /** The recorder's way in: reports are held here and filed through the
     *  worker, so a failing sink never takes the call with it. */
    val recorderPort: SupportPort = SupportPort { callId, kind, rawDetail ->
        val detail = if (rawDetail.length > DETAIL_MAX) rawDetail.substring(0, DETAIL_MAX) else rawDetail
        // The key joins call, kind, and the truncated detail's length and hash, so the same report
        // handed over twice is held once, while different detail makes a new entry.
        val owedKey = "$callId|$kind|${detail.length}:${detail.hashCode()}"
        synchronized(recorderOwed) {
            if (!recorderOwed.containsKey(owedKey)) {
                recorderOwed[owedKey] = RecorderReport(callId, kind, detail)
            }
            // Oldest first: LinkedHashMap keeps insertion order, and a repeated key keeps its
            // first place because it is not re-inserted.
            while (recorderOwed.size > RECORDER_MAX) {
                val oldest = recorderOwed.keys.first()
                recorderOwed.remove(oldest)
                say("hon: recorder report ${oldest.take(40)} dropped, too many held")
            }
        }
        // The recorder returns at once; the sink call runs on the worker, and the entry stays held
        // until the sink returns without throwing.
        worker.submit("rec:$owedKey") { fileRecorder(owedKey) }
    }

    @Volatile private var noteSink: (String, Map<String, Any?>) -> Boolean = { callId, bundle ->
        outbox.remember(callId, bundle)
    }

    /** Measurement notes waiting to be handed to the outbox, with their
     *  encoded size. */
    private val pendingNotes = LinkedHashMap<String, Pair<Map<String, Any?>, Int>>()

    val summaries: Summaries by lazy {
        // Main: the summaries' collectors are main-confined.
        val summariesScope =
            CoroutineScope(SupervisorJob() + Dispatchers.Main)
        Summaries(
            list = { client.editions() },
            fetch = { client.edition(it) },
            scope = summariesScope,
            markRead = { rows -> client.markEditionsRead(rows) },
        )
    }

    /** The kept-sign-in page's backing calls, built over the same client. */
    val webSignIn: WebSignIn by lazy {
        WebSignIn(
            lookup = { code -> client.webLookup(code) },
            approveCode = { code -> client.webApprove(code) },
            sessions = { client.webSessions() },
            revoke = { key -> client.revokeWebSession(key) },
        )
    }

    /** This account's agreements, built on first use. */
    val consent: ConsentFlow
        get() = synchronized(consentFlows) {
            // Signed-out callers share one "signed-out" flow; sign-out clears all flows.
            val id = identity.me()?.id ?: "signed-out"
            consentFlows.getOrPut(id) {
                val accountStore =
                    consentAccounts.values(id)
                // Captured when the flow is built, so stillCurrent turns false after any sign-out
                // even if the same account signs back in.
                val flowGeneration = accountGeneration
                // The credential is frozen at build time, so this account's flow never sends with
                // a later account's credential.
                val frozen = identity.credentials.snapshot()
                val accountClient = SwitchboardClient(
                    object : DeviceCredentials {
                        override fun snapshot(): CredentialSnapshot = frozen
                    },
                    trace = { Probe.log.line(it) },
                )
                ConsentFlow(
                    client = accountClient,
                    store = ConsentStore(accountStore).also {
                        it.requirePersonDecisionRead()
                    },
                    declines = ConsentDeclines(accountStore),
                    nowMs = { Probe.clock.wallMs() },
                    elapsedMs = { Probe.clock.elapsedMs() },
                    trace = { Probe.log.line(it) },
                    admissionActive = {
                        identity.signedIn &&
                            identity.me()?.id == id &&
                            accountGeneration == flowGeneration
                    },
                )
            }
        }

    /** This account's older stored decisions, read for upgrade. */
    val consentUpgrades: ConsentUpgrade
        get() {
            val id = identity.me()?.id ?: "signed-out"
            return ConsentUpgrade(consentAccounts.values(id))
        }

    /** True while something asks the user for agreement. Consumed when
     *  the agreement page answers. */
    val requestingAgreement: StateFlow<Boolean> get() = _requestingAgreement
    fun requestAgreement() {
        _requestingAgreement.value = true
    }
    fun consumeAgreementRequest() {
        _requestingAgreement.value = false
    }

    internal fun useSupportDesk(desk: SupportDesk) {
        support = desk
    }

    internal fun useTraceSource(t: () -> String?) {
        traceSource = t
    }

    /** The current account's cutoff delivery, built on first use. */
    val cutoffs: CutoffOutbox
        get() = synchronized(cutoffOutboxes) {
            val id = identity.me()?.id ?: "signed-out"
            cutoffOutboxes.getOrPut(id) {
                val frozen = identity.credentials.snapshot()
                val accountClient = SwitchboardClient(
                    object : DeviceCredentials {
                        override fun snapshot(): CredentialSnapshot = frozen
                    },
                )
                CutoffOutbox(
                    kv = consentAccounts.values(
                        id,
                        "cutoffs",
                    ),
                    send = { cutoff -> accountClient.sendCutoff(cutoff) },
                )
            }
        }

    /** Where this install's ring registration stands, for the Ready screen. */
    val ringRegistration: StateFlow<RingRegistration> get() = _ringing

    /** The call whose kept recording could not be saved yet, or null. */
    val unsavedStop: StateFlow<String?> get() = unsaved.callId

    /** Asks for a kept recording to be saved again; [onSaved] runs once it is. */
    fun keepSaving(callId: String?, onSaved: () -> Unit = {}) {
        if (!ready) return
        unsaved.keep(callId, onSaved)
    }

    /** Whether init ran, for the composables to gate on. */
    val isReady: Boolean get() = ready

    val people: StateFlow<List<Person>> get() = _people
    val agreementNotice: StateFlow<String?> get() =
        _agreementNotice

    fun agreementSaveFailed() {
        _agreementNotice.value = "Couldn't save your agreement. Please try again."
    }

    private val peopleCache: PeopleCache
        get() = PeopleCache(settings, K_PEOPLE)

    /** Reads the people list from the board and applies the agreements it
     *  carries. False when the read failed or the account changed meanwhile. */
    suspend fun refreshPeople(): Boolean {
        try {
            val generation = accountGeneration
            val id = identity.me()?.id ?: return false
            val answer = client.peopleAnswer()
            // Both the generation and the account id are checked after the read, so a sign-out or
            // an account switch during the request discards the answer.
            if (generation != accountGeneration) return false
            if (identity.me()?.id != id) return false
            val current = _people.value
            // When nothing is in memory yet, the kept list is the base that the fresh answer is
            // merged into.
            val earlier = if (current.isEmpty()) keptPeople() else current
            val fresh = peopleCache.take(answer, earlier, id)
            peopleComplete = answer.complete
            _people.value = fresh
            val me = identity.me()
            if (me != null) {
                try {
                    consent.applyUniversal(answer.rows, me)
                } catch (e: IllegalStateException) {
                    Probe.log.line("hon: consent apply failed ${e.message}")
                }
                _agreementNotice.value =
                    consent.store.consentFailures.values
                        .sorted().firstOrNull()
            }
            return true
        } catch (e: SwitchboardError) {
            // A failed read still shows the kept list on the first read, and never replaces a list
            // already shown.
            if (_people.value.isEmpty()) _people.value = keptPeople()
            return false
        }
    }

    private fun keptPeople(): List<Person> = peopleCache.load()

    fun personById(id: String): Person? {
        if (_people.value.isEmpty()) _people.value = keptPeople()
        return _people.value.firstOrNull { it.id == id }
    }

    suspend fun personNamed(name: String): Person? {
        if (_people.value.isEmpty()) _people.value = keptPeople()
        // An incomplete list cannot prove a name is missing, so the board is asked, and after an
        // incomplete refresh the answer is null.
        if (peopleComplete) {
            _people.value.firstOrNull { it.name == name }?.let { return it }
        }
        refreshPeople()
        return if (peopleComplete) _people.value.firstOrNull { it.name == name } else null
    }

    fun supportTraceNotes(): List<String> = listOfNotNull(traceSource())

    /** The one init. Binds settings, identity, the board client, ring
     *  registration, agreements and support, then arms the recorder. */
    @Synchronized
    fun init(context: Context) {
        if (ready) return
        appContext = context.applicationContext
        // First so every later step has a log to land in.
        Probe.init(appContext)
        settings = PrefsKeyValueStore(appContext, "hon_settings")
        identity = Identity(
            store = PrefsKeyValueStore(appContext, "hon_identity"),
            keys = KeystoreKeyValueStore(appContext),
            eventBaseUrl = { switchboardUrl() },
        )
        client = SwitchboardClient(identity.credentials, trace = { Probe.log.line(it) })
        push = PushRegistration(
            client = client,
            kv = PrefsKeyValueStore(appContext, "hon_push"),
        ) { _ringing.value = it }
        consentAccounts = ConsentAccounts(
            settings,
            identity.me()?.id,
        ) { PrefsKeyValueStore(appContext, it) }
        // Read only to build the current account's flow now, while init holds the lock.
        consent
        outbox = SupportOutbox(
            folder = File(appContext.filesDir, "support-outbox"),
            send = { body, unpaired -> supportMaybeUnpaired(body, unpaired) },
            check = { null },
            bundleFor = { callId ->
                LiveCalls.current.value?.takeIf { it.callId == callId }?.let { bundleOf(it) }
            },
            signedIn = { identity.signedIn },
            nowMs = { Probe.clock.wallMs() },
            appInfo = { appInfo() },
            onWaiting = { UploadScheduler.kick(appContext) },
            recordingEvidence = {
                RecordRuntime.callsRoot(appContext).let { root ->
                    UploadVisibility.snapshot(
                        calls = root,
                        build = "0.6.0",
                        signedIn = identity.signedIn,
                        identityKnown = identity.me() != null,
                        isLive = { it == LiveCalls.current.value?.callId },
                    )
                }
            },
        )
        support = outbox
        // The recorder's own reports join first, then the support outbox.
        RecordRuntime.installRecorderSupport(recorderPort)
        RecordRuntime.installSupport(
            port = outbox,
            flush = {
                runBlocking {
                    outbox.flush()
                }
                outbox.pending.isNotEmpty()
            },
        )
        crashReports = CrashReports(
            folder = File(appContext.filesDir, "crash-support-outbox"),
            signedIn = { identity.signedIn },
            sendBody = { report -> supportOrRefuse(report) },
            nowMs = { Probe.clock.wallMs() },
        )
        // Read only to build the current account's cutoff outbox during init.
        cutoffs
        RecordRuntime.installDestination {
            consent.store.boardDestination
        }
        RecordRuntime.captureAgreement = { account, peerId, owner ->
            val me = identity.me()
            val record = _people.value.firstOrNull {
                it.id == peerId
            }
            me != null && me.id == account &&
                record != null &&
                consent.store.canDeliverCapture(
                    record,
                    me.asPerson(),
                    owner,
                )
        }
        // Armed before ready so a recording interrupted by a killed
        // process is recovered.
        RecordRuntime.install(appContext, identity.credentials) {
            identity.me()?.name
        }.also {
            LiveCalls.recorder = RecorderBridge(it)
            // Set before recovery and the later steps, because keepSaving and sendWaitingCutoffs
            // return early until ready is true.
            ready = true
            it.recoverInterrupted()
            collectCrashReports(appContext)
            watchConnection(appContext)
        }

        scope.launch {
            sendWaitingCutoffs()
        }
        scope.launch {
            try {
                refreshPeople()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Probe.log.line("hon: people read failed ${e.message}")
            }
        }
    }

    private fun collectCrashReports(app: Context) {
        crashReports
            ?.let { reports ->
                scope.launch(Dispatchers.IO) {
                    network.handsoff.phone.calls.collectCrashReports(app, reports)
                }
            }
    }

    fun wakeCrashReports() {
        crashReports?.wake(scope)
    }

    /** Delivers every kept cutoff and pending agreement, then shows the
     *  first agreement failure, if any. */
    suspend fun sendWaitingCutoffs() {
        // The save sweep runs whenever init has run, even while signed out; only delivery needs a
        // sign-in.
        if (ready) saves.kick()
        if (!ready || !identity.signedIn) return
        try {
            cutoffs.flush()
        } catch (e: Exception) {
            Probe.log.line("hon: cutoffs not flushed ${e.javaClass.simpleName}")
        }
        try {
            consent.flushPending()
            _agreementNotice.value =
                consent.store.consentFailures.values
                    .sorted().firstOrNull()
        } catch (e: IllegalStateException) {
            agreementSaveFailed()
        }
    }

    private fun appInfo(): Map<String, String> = linkedMapOf(
        "app" to "0.6.0",
        "platform" to "android",
        "sdk" to Build.VERSION.SDK_INT.toString(),
        "device" to "${Build.MANUFACTURER} ${Build.MODEL}",
    )

    /** The measurements filed against one call: the session's support
     *  bundle plus the app info and the hearing lights the call screen
     *  shows. */
    fun bundleOf(session: CallSession): Map<String, Any> = LinkedHashMap(session.supportBundle()).also {
        it["app"] = appInfo()
        it["lights"] = mapOf(
            "theyHearYou" to HearingLive.they,
            "youHearThem" to HearingLive.you,
        )
    }

    internal fun say(line: String) {
        try {
            Probe.log.line(line)
        } catch (e: Exception) {
        }
    }

    private fun newWorker(): ReportWorker = ReportWorker(
        onError = { throwable ->
            say("hon: report worker job failed ${throwable.javaClass.simpleName}: ${throwable.message}")
        },
        onDropped = { job ->
            say("hon: report worker full, ${job ?: "a job"} not queued " + "(a report is diagnostics; it is handed over again at the next sync)")
        },
    )

    /** Swaps in the worker the report hand-offs run through. */
    internal fun useReportWorker(w: ReportWorker) {
        worker = w
    }

    internal fun useLastCallNote(sink: (callId: String, bundle: Map<String, Any?>) -> Boolean) {
        noteSink = sink
    }

    internal fun forgetHeldReportsForTest() {
        synchronized(owed) { owed.clear(); owedBytes = 0; acked.clear(); clearedWhileOwed.clear() }
        synchronized(toSend) { toSend.clear(); sending = false }
        synchronized(recorderOwed) { recorderOwed.clear() }
        synchronized(pendingNotes) { pendingNotes.clear() }
    }

    internal fun clearedHeldForTest(): Int = synchronized(owed) { clearedWhileOwed.size }

    /** How many reports are held right now. */
    fun owedCount(): Int = synchronized(owed) { owed.size }

    /** The held reports' size right now. */
    fun owedBytes(): Int = synchronized(owed) { owedBytes }

    /** Whether this report is held or was already acknowledged. */
    fun holdsReport(key: String): Boolean = synchronized(owed) { owed.containsKey(key) || key in acked }

    /** Hands over the report for one call. [gathered] wins when given;
     *  otherwise the measurements come from [session], or from the current
     *  call when it is this one. A failed gather still files the report,
     *  without measurements. */
    fun reportCall(key: String, callId: String, session: CallSession? = null, gathered: Map<String, Any?>? = null) {
        // An already acknowledged key is not gathered again.
        if (synchronized(owed) { key in acked }) return
        val supplied = gathered
        val bundle = when {
            supplied != null -> supplied
            session != null -> try {
                bundleOf(session)
            } catch (e: Exception) {
                null
            }
            else -> LiveCalls.current.value?.takeIf { it.callId == callId }?.let {
                try {
                    bundleOf(it)
                } catch (e: Exception) {
                    null
                }
            }
        }
        // A report with no measurements counts as zero bytes.
        val bytes = bundle?.let { sizeOf(it) } ?: 0
        hand(Filing.Call(key, callId, bundle, bytes))
    }

    /** A report with no call behind it. */
    fun reportOutside(key: String, kind: String, name: String? = null, about: String? = null, failure: String? = null) {
        hand(Filing.Outside(key, kind, name, about, failure))
    }

    /** A bundle that refuses to serialize counts as over the limit. */
    private fun sizeOf(m: Map<String, Any?>): Int = try {
        MiniJson.encode(m).length
    } catch (e: Exception) {
        // One byte over SNAPSHOT_MAX, so both hand and keepNote refuse the bundle instead of
        // holding something that cannot be sent.
        SNAPSHOT_MAX + 1
    }

    /** Closes a filed report. A report still held is cleared once its
     *  filing lands, in [fileOwed]. */
    fun reportCleared(key: String) {
        val wasOwed = synchronized(owed) {
            acked.remove(key)
            // A held key is only marked here; fileOwed sends the clear after the filing lands,
            // because clearing first would let the filing reopen it.
            val held = owed.containsKey(key)
            if (held) clearedWhileOwed.add(key)
            held
        }
        // Returns early because fileOwed sends this clear once the held filing settles.
        if (wasOwed) return
        worker.submit("clear:$key") {
            try {
                support.cleared(key)
            } catch (e: Exception) {
                say("hon: report key not cleared ${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    /** Queues every held report and recorder report for another try. */
    fun retryOwedReports() {
        synchronized(owed) { owed.keys.toList() }.forEach {
            worker.submit("file:$it") { fileOwed(it) }
        }
        synchronized(recorderOwed) { recorderOwed.keys.toList() }.forEach {
            worker.submit("rec:$it") { fileRecorder(it) }
        }
    }

    private fun hand(f: Filing) {
        synchronized(owed) {
            if (f.key in acked) return
            // Refused rather than truncated: half a report is worse than none.
            if (f.bytes > SNAPSHOT_MAX) {
                say(
                    "hon: report for ${f.key.take(40)} not held, ${f.bytes} bytes",
                )
                return
            }
            // A call reported again keeps its first filing, unless only the
            // new one carries measurements.
            val old = owed[f.key]
            if (old == null || (
                    old is Filing.Call &&
                        old.bundle == null &&
                        f is Filing.Call &&
                        f.bundle != null
                    )
            ) {
                // The replaced filing's bytes come off first, so owedBytes stays the sum of the
                // held filings' sizes.
                if (old != null) owedBytes -= old.bytes
                owed[f.key] = f
                owedBytes += f.bytes
            }
            while (owed.size > OWED_MAX ||
                owedBytes > HELD_BYTES_MAX
            ) {
                val oldest = owed.entries.first()
                if (oldest.key == f.key && owed.size == 1) {
                    // When the only held report is the one just handed over and it alone is over
                    // the byte cap, the loop stops rather than evicting it, so owedBytes can stay
                    // above HELD_BYTES_MAX until it is filed.
                    break
                } // the report just handed over is never dropped for itself alone
                owed.remove(oldest.key)
                owedBytes -= oldest.value.bytes
                clearedWhileOwed.remove(oldest.key)
                say("hon: report for ${oldest.key.take(40)} dropped, too many held")
            }
        }
        worker.submit("file:${f.key}") { fileOwed(f.key) }
    }

    private fun fileOwed(key: String) {
        val f = synchronized(owed) {
            // A key that is no longer held also leaves the cleared-while-held set, so that set
            // never keeps keys with nothing behind them.
            owed[key].also { if (it == null) clearedWhileOwed.remove(key) }
        } ?: return
        val desk = support
        // Only a success settles the report; a failure leaves it held for
        // the next retry.
        val filed = try {
            when (f) {
                is Filing.Call -> {
                    val ok = desk.fileCall(f.key, f.callId, f.bundle)
                    if (ok) f.callId else null
                }
                is Filing.Outside -> desk.fileOutside(
                    f.key,
                    f.kind,
                    f.name,
                    f.about,
                    f.failure,
                )
            }
        } catch (e: Exception) {
            say("hon: report for ${f.key.take(40)} not filed ${e.javaClass.simpleName}: ${e.message}")
            return
        }
        // A filing that returned no result still counts as settled when the desk already holds the
        // key, so a hand-over repeated after a lost answer is not held forever.
        val settled = filed != null || desk.isReported(key)
        if (settled) {
            val clearedEarly = synchronized(owed) {
                owed.remove(key)?.let { owedBytes -= it.bytes }
                acked.add(key)
                // The acknowledged set keeps only the newest ACKED_KEPT keys; an older key can be
                // handed over and filed again.
                while (acked.size > ACKED_KEPT) acked.remove(acked.first())
                // A key cleared while held is cleared now and no longer counts as acknowledged.
                clearedWhileOwed.remove(key).also { if (it) acked.remove(key) }
            }
            if (clearedEarly) {
                try {
                    desk.cleared(key)
                } catch (e: Exception) {
                }
            }
            filed?.let { joinAndSend(it) }
        }
    }

    private fun joinAndSend(callId: String) {
        val first = synchronized(toSend) {
            toSend.remove(callId)
            toSend.add(callId)
            // At most 30 joined calls are kept; re-adding moves a call to the newest end before
            // the oldest are dropped.
            while (toSend.size > 30) toSend.remove(toSend.first())
            if (sending) {
                false
            } else {
                sending = true
                true
            }
        }
        // Only one sender runs at a time; a join that arrives while it runs is taken by that
        // sender, which stops once the set is empty.
        if (!first) return // the running sender picks up the join
        scope.launch { network.handsoff.phone.calls.joinAndSend() }
    }

    internal fun useRecorderSink(p: SupportPort) {
        recorderSink = p
    }

    private fun fileRecorder(key: String) {
        val report = synchronized(recorderOwed) { recorderOwed[key] } ?: return
        try { recorderSink.report(report.callId, report.kind, report.detail) } catch (e: Exception) {
            say("hon: recorder report ${report.kind} for ${report.callId.take(12)} not filed " + "${e.javaClass.simpleName}: ${e.message}")
            return
        }
        // The report is removed only after the sink succeeds, so a throwing sink leaves it for
        // retryOwedReports.
        synchronized(recorderOwed) { recorderOwed.remove(key) }
    }

    fun notesHeld(): Int = synchronized(pendingNotes) { pendingNotes.size }

    fun notesBytes(): Int = synchronized(pendingNotes) { pendingNotes.values.sumOf { it.second } }

    /** Holds a call's measurements note, bounded in count and bytes, and
     *  hands it to the note sink through the worker. */
    internal fun keepNote(callId: String, bundle: Map<String, Any?>) {
        val bytes = sizeOf(bundle)
        synchronized(pendingNotes) {
            if (bytes > SNAPSHOT_MAX) {
                say("hon: call $callId measurements not kept, $bytes bytes")
                return
            }
            // Removing before putting moves a repeated call to the newest end, so the eviction
            // below drops the truly oldest note.
            pendingNotes.remove(callId)
            pendingNotes[callId] = bundle to bytes
            // Bytes are summed again on every pass; with at most NOTES_MAX entries this stays
            // small.
            while (pendingNotes.size > NOTES_MAX || pendingNotes.values.sumOf { it.second } > HELD_BYTES_MAX) {
                val oldest = pendingNotes.keys.first()
                pendingNotes.remove(oldest)
                say("hon: call $oldest measurements not kept, too many waiting")
            }
        }
        worker.submit("note:$callId") {
            // Removed where the send begins, so a newer note for the same
            // call is not lost behind this one.
            val held = synchronized(pendingNotes) { pendingNotes.remove(callId) }
            if (held != null) {
                try {
                    noteSink(callId, held.first)
                } catch (e: Exception) {
                    say("hon: call $callId measurements not kept ${e.javaClass.simpleName}: ${e.message}")
                }
            }
        }
    }

    /** Keeps the measurements of a finished call. */
    fun rememberCall(session: CallSession) {
        val callId = session.supportCallId
        val bundle = try {
            bundleOf(session)
        } catch (e: Exception) {
            say("hon: call $callId measurements not gathered ${e.javaClass.simpleName}: ${e.message}")
            return
        }
        keepNote(callId, bundle)
    }

    /** Sends held reports and the support outbox, then, when signed in,
     *  the focus-refusal notices. */
    suspend fun sendWaitingSupport() {
        if (!ready) return
        retryOwedReports()
        outbox.flush()
        if (!identity.signedIn) return
        focusRefusal.flush()
    }

    fun switchboardUrl(): String {
        return "https://switchboard.example"
    }

    /** The switchboard address cannot be changed. */
    fun setSwitchboardUrl(url: String): Boolean {
        return false
    }

    /** The pairing handshake, joined to this identity. On pair, register
     *  for rings. */
    fun pairingFlow(): PairingFlow =
        PairingFlow(client = client, identity = identity) {
            registerForRings(appContext)
        }

    /** Registers this phone for rings once signed in: asks FCM for the
     *  token and hands it to [onToken]. */
    fun registerForRings(context: Context) {
        init(context)
        if (!identity.signedIn) return
        scope.launch { summaries.refresh() }
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                onToken(task.result)
            } else {
                Probe.log.line("hon: FCM token FAILED ${task.exception}")
            }
        }
    }

    /** Registers [token] with the board, replacing any registration still
     *  running. Ignored before init and while signed out. */
    fun onToken(token: String) {
        if (ready && identity.signedIn) {
            // Only the newest token's registration runs; an earlier attempt is cancelled.
            registering?.cancel()
            registering = scope.launch {
                network.handsoff.phone.calls.onToken(token)
            }
        }
    }

    /** Retries ring registration now, unless an attempt is running or this
     *  phone or another one already rings. */
    fun retryRingNow(context: Context) {
        if (!ready || !identity.signedIn) return
        if (push.attempting ||
            push.state is RingRegistration.Rings ||
            push.state is RingRegistration.AnotherDeviceRings
        ) return
        registerForRings(context)
    }

    /** Called when the notification permission may have changed. */
    fun notificationPermissionMayHaveChanged() {
        if (!ready || !identity.signedIn) return
        scope.launch {
            Notifications.ensure(appContext)
            network.handsoff.phone.calls.notificationPermissionMayHaveChanged()
        }
    }

    fun summaryArrived(context: Context) {
        init(context)
        if (!identity.signedIn) return
        // A fresh Main scope per arrival, outside the process scope.
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            summaries.refresh()
        }
    }

    /** Registers [token] asking for rings to move to this phone. */
    fun ringOnThisPhone(token: String) {
        takeoverWanted = true
        onToken(token)
    }

    /** Signs out: turns off this account's alerts while the old credential
     *  still exists, then clears credentials, caches and in-memory state. */
    suspend fun signOut() {
        // Bumped first, so reads and flows already under way see they are stale before any state
        // is cleared.
        accountGeneration += 1
        // Close admission before the final local reads.
        identity.closeAdmission()
        consumeAgreementRequest()
        // Cancel the old account's ring registration before credentials are deleted.
        registering?.cancel()
        registering = null
        takeoverWanted = false
        RingService.closeForSignOut()
        LiveCalls.current.value?.hangUp()
        // Runs before identity.signOut, while the old credential can still unregister rings.
        SignOutAlert.turnOff(
            hasToken = push.lastSentToken() != null,
            off = { alertOnSignOut() },
            remember = { why ->
                outbox.remember(
                    "local-${UUID.randomUUID()}",
                    mapOf("outcome" to why),
                )
            },
            log = { Probe.log.line(it) },
        )
        identity.signOut()
        settings.remove(K_PEOPLE)
        _people.value = emptyList()
        peopleComplete = true
        _ringing.value = RingRegistration.Unknown
        _agreementNotice.value = null
        LiveCalls.clearNotice()
        // Summaries' collectors are main-confined, so they are cleared on Main.
        withContext(Dispatchers.Main) {
            signOutCleanup()
        }
        push.forget()
        synchronized(consentFlows) { consentFlows.clear() }
        synchronized(cutoffOutboxes) { cutoffOutboxes.clear() }
    }

    fun signOutForTest() {
        accountGeneration += 1
        identity.signOut()
        settings.remove(K_PEOPLE)
        _people.value = emptyList()
        peopleComplete = true
        _ringing.value = RingRegistration.Unknown
        push.forget()
        synchronized(consentFlows) { consentFlows.clear() }
        synchronized(cutoffOutboxes) { cutoffOutboxes.clear() }
    }

    private fun watchConnection(app: Context) {
        // With no connectivity service, no network callback is set up.
        val manager = app.getSystemService(ConnectivityManager::class.java) ?: return
        manager.registerDefaultNetworkCallback(WatchConnectionCallback(app))
    }

    /** Whether this person may be called under your agreements, the call
     *  screen's gate. */
    fun hasCallingAgreement(peer: Person): Boolean {
        val you = identity.me() ?: return false
        return identity.signedIn &&
            ConsentWords.universalOwner(
                you.asPerson(),
                _people.value + peer,
                consent.store.archive,
            ) != null &&
            consent.store.canCall(peer, you.asPerson())
    }

    /** Checks the calling agreement with the board before a call. True
     *  only when this same sign-in still holds and the agreement allows
     *  the call; otherwise a notice says why. */
    suspend fun requireCallingAgreement(peer: Person): Boolean {
        val me = identity.me() ?: return false
        // Captured before the board round trip and checked again after it, so a sign-out in
        // between refuses the call.
        val generation = accountGeneration
        val flow = consent
        if (flow.store.refusesBeforeAnyArchive(
                me.asPerson(),
                peer,
                _people.value,
            )
        ) {
            LiveCalls.postNotice(NO_ARCHIVE_OWNER)
            return false
        }
        try {
            flow.beginCall(peer, me)
            // Only this peer's pending agreements are flushed, with the flag off.
            flow.flushPending(setOf(peer.id), false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LiveCalls.postNotice(
                "Couldn't check your recording agreement. Try again.",
            )
            return false
        }
        if (!identity.signedIn ||
            generation != accountGeneration ||
            identity.me()?.id != me.id
        ) {
            return false
        }
        // Both checks are made again after the flush, because the board answer can change the
        // stored agreement.
        if (flow.store.sheetOwner(me.asPerson(), peer) == null ||
            ConsentWords.universalOwner(
                me.asPerson(),
                _people.value + peer,
                flow.store.archive,
            ) == null
        ) {
            LiveCalls.postNotice(
                NO_ARCHIVE_OWNER,
            )
            return false
        }
        if (!flow.store.canCall(peer, me.asPerson())) {
            LiveCalls.postNotice(
                "HON Phone needs this agreement before you can call.",
            )
            return false
        }
        return true
    }

    /** A held report: a call's, with its measurements when gathered, or
     *  one with no call behind it. */
    private sealed class Filing(val key: String, val bytes: Int) {
        class Call(key: String, val callId: String, val bundle: Map<String, Any?>?, bytes: Int) : Filing(key, bytes)
        class Outside(key: String, val kind: String, val name: String?, val about: String?, val failure: String?) :
            Filing(key, kind.length + (name?.length ?: 0) + (about?.length ?: 0) + (failure?.length ?: 0))
    }

    private class RecorderReport(val callId: String, val kind: String, val detail: String)
}
