package network.handsoff.phone.calls

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Future
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.invoke
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import network.handsoff.phone.Probe
import network.handsoff.phone.ProbeClock
import network.handsoff.phone.TraceNotes
import network.handsoff.phone.TraceWriter
import network.handsoff.phone.calls.watchWithdrawal as watchWithdrawalResult
import network.handsoff.phone.calls.CallPhase.Ended
import network.handsoff.phone.record.ClockMapping
import network.handsoff.phone.record.CutoffView
import network.handsoff.phone.record.ElsewhereStop
import network.handsoff.phone.record.OwnStops
import network.handsoff.phone.seams.CallClock
import network.handsoff.phone.seams.CallObservation
import network.handsoff.phone.seams.CallRecorder
import network.handsoff.phone.seams.DirectionHealth
import network.handsoff.phone.seams.EndReason
import network.handsoff.phone.seams.HealthListener
import network.handsoff.phone.seams.FarStop
import network.handsoff.phone.seams.RecordingConsent
import network.handsoff.phone.seams.RecordingHandle
import network.handsoff.phone.seams.RecordingHealth
import network.handsoff.phone.seams.StopPlacement
import network.handsoff.phone.seams.StopState

/**
 * One call, end to end: ring, answer, hang up.
 *
 * It prepares the recorder, reads and confirms the recording agreement, and opens the
 * conversation; it owns the recorder handle and the stop-and-withdraw action.
 */
class CallSession internal constructor(
    val role: Role,
    person: Person,
    private val me: Me,
    internal val api: CallApi,
    internal val media: MediaPort,
    internal val ringback: Ringback,
    internal val recorder: CallRecorder = CallRecorder.Noop,
    private val send: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    private val exchange: (String, String, Map<String, Any?>, Long) -> Unit = { _, _, _, _ -> },
    internal val scope: CoroutineScope,
    clock: ProbeClock? = null,
    /** Diagnostics sink. */
    private val log: (String) -> Unit = {},
    private val agreedNow: () -> Boolean = { true },
    private val onBegun: (() -> Unit)? = null,
    private val promptEnroll: suspend (String) -> Me? = { null },
    private val cutoffSink: CutoffSink = CutoffSink.None,
    private val agreementQuiet: () -> Boolean = { false },
    private val hintToast: (text: String?, dismiss: () -> Unit) -> Unit = { _, _ -> },
    onEnded: (CallPhase.Ended) -> Unit = {},
    onLive: () -> Unit = {},
    private val announceToBadge: (CallSession) -> Unit = {},
    private val resolveAgreement: suspend () -> AgreementState? = { null },
    private val recheckAgreement: suspend () -> AgreementState? = resolveAgreement,
    private val isPaused: () -> Boolean = { false },
    private val agreementText: () -> String =
        { "HON Phone needs this agreement before you can call." },
    private val peerLookup: suspend () -> Person? = { person },
    private val askBusiness: suspend (String) -> Boolean? = { false },
    private val dialReady: () -> Boolean = { true },
    private val onNote: (String?) -> Unit = {},
    muted: Boolean = false,
    private val onHangUp: (() -> Unit)? = null,
    /** Opens the per-call trace file for a call id; null keeps no trace. */
    private val openTrace: (callId: String) -> TraceWriter? = { null },
    /** Identity stamps written into the trace's first line. */
    private val traceIdentity: () -> Map<String, String> = { emptyMap() },
    private val supportIdSource: () -> String? = { null },
    /** Notes written right after the trace's first line. */
    private val startNotes: () -> List<String> = { emptyList() },
    internal val announcer: Announcer = Announcer.None,
    private val scopeDispatcher: CoroutineDispatcher = Dispatchers.Unconfined,
    private val timeoutMs: Long = 5000,
    /** Where history observations are kept; empty keeps them inline. */
    private val historyContext: CoroutineContext = EmptyCoroutineContext,
    private val ioContext: CoroutineContext = EmptyCoroutineContext,
    private val autoAnswer: Boolean = true,
    private val audioContext: CoroutineContext = EmptyCoroutineContext,
    private val trustAgreement: Boolean = false,
    private val callerLabel: () -> String = { "" },
    private val placementAgreement: suspend () -> Boolean,
    private val agreementFailure: () -> String,
    private val admissionActive: () -> Boolean = { true },
    private val onAgreementRefused: (String?) -> Unit = {},
    private val blocking: CoroutineDispatcher = Dispatchers.Default,
    internal val preparationBoundMs: Long = CallPacing.PREPARE_TIMEOUT_MS,
    // Agreement re-checks made while an incoming call is being prepared and recorded.
    private val callingAgreement: suspend () -> Boolean = { true },
    private val localCallingAgreement: () -> Boolean = { true },
    private val authorizeIncoming: suspend (String) -> Boolean = { false },
    private val deferIncomingMedia: Boolean,
    initialUi: CallUi = CallUi(contact = HandsOffContact("", ""), phase = CallPhase.Idle),
    private val resolveIncomingPeer: suspend () -> Person? = { null },
    private val consentLocal: (() -> ConsentFlow.Read?)? = null,
    // When true, the callee starts recording capture at the moment of answering.
    private val keepAtAnswer: Boolean,
    private val agreementOwner: () -> String?,
    /** Passed on when the callee's line is chosen at expiry. */
    private val neutralLineApproved: Boolean,
    /** The consent-read backend. */
    private val consentRead: suspend (String) -> ConsentFlow.Read,
    private val consentContext: CoroutineContext,
    private val journalContext: CoroutineContext,
    private val screenOf: (FarConsent?, Boolean, Boolean, Boolean) -> RecordingScreen,
    private val onEndPresentation: (CallSession) -> Unit = {},
    internal val cutoffs: CutoffSink,
    private val withdrawConsent: () -> Boolean,
    private val withdrawConsentStart: (() -> Future<Boolean>)?,
    private val announceWithdrawal: suspend (agreementId: String?) -> Unit,
    internal val keepSaving: (callId: String?, onDone: () -> Unit) -> Unit,
    /** Whether the saves left pending on the phone are written now. */
    internal val retrySaves: () -> Boolean,
    private val encoderLine: () -> String? = { null },
    // Optional line spoken after the call state clears, before the host learns it ended.
    private val spokenLine: suspend (String) -> Unit = {},
) {
    enum class Role { CALLER, CALLEE }

    var onEnded: (CallPhase.Ended) -> Unit = onEnded
    var onLive: () -> Unit = onLive
    var callId: String? = null
        private set
    var peer: Person = person
        private set
    var onPeerResolved: (Person) -> Unit = {}
    var onObservation: (RingObservation) -> Unit = {}

    private val localSupportId: String = supportIdSource() ?: "local-" + UUID.randomUUID()

    var startElapsedMs = 0L
        private set

    var startWallMs = 0L
        private set

    @Volatile
    var tornDown = false
        private set

    private var fingerAnswerMs: Long? = null

    private var traceWriter: TraceWriter? = null
    private var traceTried = false
    private var traceClosed = false
    private val traceLock = Any()

    /** A trace line said before the trace was opened, written once it is. */
    private class Unwritten(val t: Double, val wall: Double, val what: String)

    private val unwritten = ArrayList<Unwritten>()

    val trace = CopyOnWriteArrayList<Pair<Long, String>>()

    @Volatile
    private var conversationOpenedAtElapsedMs: Long? = null

    @Volatile
    private var stoppedHere = false

    @Volatile
    private var cutoffState: StopState? = null

    private fun observe(callId: String, event: String) {
        val observation = RingObservation(callId, event, clock.wallMs() / 1000.0)
        // With no history context, the observation is handed over on the calling thread. Otherwise
        // it is launched on that context, and a throwing listener is only noted.
        if (historyContext == EmptyCoroutineContext) {
            try {
                onObservation(observation)
            } catch (e: Exception) {
                note("history observation could not be kept")
            }
            return
        }
        scope.launch(historyContext) {
            try {
                onObservation(observation)
            } catch (e: Exception) {
                note("history observation could not be kept")
            }
        }
    }

    // Before the server gives a call id, support sees the local id instead.
    val supportCallId: String get() = callId ?: localSupportId

    val troubleLasted: Boolean get() = sawHearingFailure || media.hearingLasted

    // Throws until a call id is assigned.
    private fun callClock(): CallClock = CallClock(checkNotNull(callId), startElapsedMs, startWallMs)

    private fun stopStateChanged(state: StopState) {
        cutoffState = state
        // The cutoff state is recorded always, but the saved or unsaved flag and the screen change
        // only for a stop made on this side.
        if (!stoppedHere) return
        val wasUnsaved = stopUnsaved
        // The stop counts as saved only when the stop state is SAVED and the withdrawal is also
        // saved. Either one missing keeps it unsaved.
        stopUnsaved = state != StopState.SAVED || !withdrawalSaved
        if (wasUnsaved && !stopUnsaved) note("stop saved on the phone")
        refreshRecordingScreen()
    }

    val conversationOpen: Boolean get() = conversationOpenedAtElapsedMs != null

    private val suspended: Boolean get() = held || peerHeld

    // Every note goes to the in-memory trace and the log. toTrace set to false keeps it out of the
    // trace file.
    internal fun note(what: String, toTrace: Boolean = true) {
        trace.add(clock.elapsedMs() to what)
        log("call ${callId ?: "-"} $what")
        if (toTrace) traceNote(what)
    }

    fun noteFinger(answer: Boolean, atElapsedMs: Long = clock.elapsedMs()) {
        // Only the first answer tap before the call is done sets fingerAnswerMs. Later taps are
        // traced without moving it.
        if (answer && fingerAnswerMs == null && !done) fingerAnswerMs = atElapsedMs
        val line = if (answer) "answer-finger" else "dial-finger"
        trace.add(atElapsedMs to line)
        traceNote(line, atElapsedMs)
        if (answer) beginAnswerCapture()
    }

    fun noteSecondTapSwallowed(ms: Long, on: String) =
        note("answer-second-tap ms=$ms" + if (on == "end") "" else " on=$on")

    /** Opens the call's trace once, then writes its header, start notes and buffered lines. */
    private fun openCallTrace(id: String) {
        var writer: TraceWriter? = null
        synchronized(traceLock) {
            // Only the first call opens the trace. Once the trace is closed, a late open does
            // nothing, so a writer can never appear after teardown.
            if (traceTried || traceClosed) return
            traceTried = true
            writer = try {
                openTrace(id)
            } catch (e: Exception) {
                null
            }
            traceWriter = writer
            val opened = writer
            if (opened != null) {
                // A failing identity or notes source only loses its own fields. The trace still
                // opens with callId, role and format.
                val identity = try {
                    traceIdentity()
                } catch (e: Exception) {
                    emptyMap()
                }
                // Fields on the right of the map plus win, so callId, role and format overwrite
                // any identity stamp with the same key.
                opened.event(
                    "trace-start",
                    identity + linkedMapOf(
                        "callId" to id,
                        "role" to role.name.lowercase(Locale.ROOT),
                        "format" to "1",
                    ),
                )
                val notes = try {
                    startNotes()
                } catch (e: Exception) {
                    emptyList()
                }
                for (line in notes) {
                    val (name, fields) = TraceNotes.split(line)
                    opened.event(name, fields)
                }
                // Buffered lines are written after the header and start notes, carrying their
                // original times. The file can therefore list them after lines that happened
                // later.
                for (pending in unwritten) {
                    val (name, fields) = TraceNotes.split(pending.what)
                    opened.event(name, fields, pending.t, pending.wall)
                }
            }
            // The buffer is cleared even when opening failed, since traceTried now stops further
            // buffering and these lines can never be written.
            unwritten.clear()
        }
        // Media is pointed at the trace outside the lock, so media code never runs while traceLock
        // is held.
        val opened = writer
        if (opened != null) runCatching { media.traceTo(opened) }
    }

    /** Writes a line to the open trace, or buffers up to 64 lines until it opens. */
    private fun traceNote(what: String, atElapsedMs: Long? = null) {
        try {
            synchronized(traceLock) {
                val writer = traceWriter
                if (writer != null) {
                    val (name, fields) = TraceNotes.split(what)
                    if (atElapsedMs == null) {
                        writer.event(name, fields)
                    } else {
                        // A back-dated line gets a wall time shifted by the same gap as its
                        // elapsed time. For example, an event 300 ms ago is stamped 300 ms before
                        // the current wall clock.
                        writer.event(
                            name, fields, atElapsedMs / 1000.0,
                            (clock.wallMs() - (clock.elapsedMs() - atElapsedMs)) / 1000.0,
                        )
                    }
                } else if (!traceTried && !traceClosed && unwritten.size < 64) {
                    unwritten.add(
                        Unwritten(
                            (atElapsedMs ?: clock.elapsedMs()) / 1000.0,
                            (clock.wallMs() - (clock.elapsedMs() - (atElapsedMs ?: clock.elapsedMs()))) / 1000.0,
                            what,
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Tracing never disturbs the call.
        }
    }

    private fun closeCallTrace() {
        val writer: TraceWriter?
        synchronized(traceLock) {
            // Closing marks the trace closed and detaches the writer under the lock, so no
            // traceNote writes to it after close. The close call itself runs outside the lock.
            traceClosed = true
            unwritten.clear()
            writer = traceWriter
            traceWriter = null
        }
        runCatching { writer?.close() }
    }

    fun isOver(): Boolean = done

    @Volatile
    private var dialTapMs: Long? = null
    internal var done = false
    internal var handle: RecordingHandle? = null
    private var preparedTicket: CallTicket? = null
    private var provisionalId: String? = null
    private var recordingFailed = false
    private var sawRecordingFailure = false
    private var wasLive = false

    /** Preflight result; a timeout yields no [Prep] at all, a ready recorder a [Prep] with a null [unready]. */
    private class Prep(val unready: Unready?)

    fun supportBundle(): Map<String, Any> {
        val start = trace.firstOrNull()?.first ?: 0L
        val ended = ui.value.phase as? CallPhase.Ended
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["role"] = role.name.lowercase(Locale.ROOT)
        // A ring refusal outranks the ended kind, so outcome is could_not_ring even after the
        // phase reached Ended.
        map["outcome"] = if (ringRefusal != null) {
            "could_not_ring"
        } else {
            ended?.kind?.name?.lowercase(Locale.ROOT) ?: if (wasLive) "live" else "not_live"
        }
        ringRefusal?.let { map["reason"] = it }
        map["text"] = ended?.text ?: ui.value.phase.text
        map["recording"] = ui.value.recording.name.lowercase(Locale.ROOT)
        map["recordingOK"] = !recordingFailed && !sawRecordingFailure
        map["muted"] = ui.value.muted
        map["controlLost"] = ui.value.controlLost
        // Timeline offsets are relative to the first trace entry.
        map["timeline"] = trace.takeLast(200).map { (ms, line) -> listOf(ms - start, line) }
        return map
    }

    suspend fun prepareDial(): Boolean {
        dialTapMs = clock.elapsedMs()
        note("dial-tap")
        val ready = CompletableDeferred<Boolean>()
        // The ticket is obtained in a job launched on the session scope, kept in dialJob, so the
        // work lives on that scope rather than the caller's; this call still suspends until it
        // completes.
        dialJob = scope.launch {
            prepareDialTicket(ready)
        }
        return ready.await()
    }

    internal suspend fun obtainTicket(): CallTicket? {
        // A ticket already obtained is reused instead of calling startCall again, but only while
        // the session is not done.
        preparedTicket?.let { return if (!done) it else null }
        if (done) return null
        // Agreement is checked between two admission checks so a placement that stops being
        // admitted while the agreement suspends is still refused, and done is rechecked last
        // because the session may have finished meanwhile.
        if (!admissionActive() || !placementAgreement() || !admissionActive() || done) {
            onAgreementRefused(null)
            finish(CallPhase.Ended(EndKind.CANCELLED_HERE, agreementFailure(), false))
            return null
        }
        if (!preflight()) return null

        val ticket = try {
            api.startCall(peer.id, true)
        } catch (e: SwitchboardError) {
            note("dial refused status=${e.status}")
            // Statuses 400 to 499 end as COULD_NOT_START, and anything else, such as 503, as
            // COULD_NOT_REACH with a connection hint.
            val kind = if (e.status in 400..499) EndKind.COULD_NOT_START else EndKind.COULD_NOT_REACH
            val text = if (e.status in 400..499) {
                "Couldn't start the call to ${peer.name}."
            } else {
                "Couldn't reach ${peer.name}. Check your connection and try again."
            }
            finish(CallPhase.Ended(kind, text, true))
            return null
        }

        callId = ticket.callId
        openCallTrace(ticket.callId)
        if (ticket.joined && ticket.awaitReady) {
            awaitingReady = true
        }
        note("ticket busy=${ticket.busy} joined=${ticket.joined} awaitReady=${ticket.awaitReady}")
        dialTapMs?.let { note("tap-to-ticket ms=${clock.elapsedMs() - it}") }

        // A cancel tapped while startCall was in flight is honoured here, once the ticket exists;
        // the second argument to finish is false when the peer reported busy.
        if (cancelWhileDialing || !admissionActive()) {
            finish(CallPhase.Ended(EndKind.CANCELLED_HERE, "Call ended.", false), !ticket.busy)
            return null
        }
        if (ticket.busy) {
            finish(CallPhase.Ended(EndKind.BUSY, "${peer.name} is on another call.", false))
            return null
        }

        val handle = handle
        if (handle != null) {
            // A bind that throws counts as a failed bind.
            val bound = try {
                // bind runs on the blocking dispatcher so the caller's dispatcher is not held
                // while the recorder attaches.
                withContext(blocking) { handle.bindCall(ticket.callId) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            if (!bound) {
                note("recorder could not be bound to the call ${ticket.callId}")
                finishNotReady(
                    Unready(NotReady.RECORDER_UNAVAILABLE, "the prepared recorder could not be bound to the call"),
                    CaptureWords.placedCallerLine(NotReady.RECORDER_UNAVAILABLE, peer.name),
                    true,
                )
                return null
            }
        }
        // The ticket is stored only after the busy, cancel and bind checks pass, so a refused
        // ticket is never reused.
        preparedTicket = ticket
        return ticket
    }

    private suspend fun preflight(): Boolean {
        // Preparation runs once per session; a repeat only reports whether it left a usable recorder.
        if (provisionalId != null) return handle != null && !done
        val id = "prep-" + UUID.randomUUID()
        provisionalId = id
        val prep = withTimeoutOrNull(preparationBoundMs) {
            try {
                val unready = prepareRecorder(id)
                    ?: if (!media.canWarmCapture) null else waitForPaths(false)
                Prep(unready)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Prep(Unready(NotReady.RECORDER_UNAVAILABLE, "the preflight threw ${e.javaClass.simpleName}"))
            }
        }
        // The session may have finished while preparation ran, and then no outcome is reported.
        if (done) return false
        // A null prep means withTimeoutOrNull hit preparationBoundMs, which is treated as an
        // unavailable recorder.
        val unready = if (prep == null) {
            Unready(NotReady.RECORDER_UNAVAILABLE, "the recorder was not ready within the preparation bound")
        } else {
            prep.unready
        }
        if (unready != null) {
            note("preflight failed: ${unready.why.reason}: ${unready.detail}")
            finishNotReady(unready, CaptureWords.callerLine(unready.why, peer.name), false)
            return false
        }
        if (media.canWarmCapture) {
            finishReadiness(null)
        }
        return true
    }

    private var crossedJoiner = false
    private var incomingMediaStarted = false
    private var mediaFailure: String? = null
    private var mediaJob: Job? = null
    private var ringbackOn = false
    private var startup: AnswerCapture? = null
    internal val _ui = MutableStateFlow(initialUi)

    fun dial() {
        dialJob = scope.launch {
            val ticket = obtainTicket() ?: return@launch
            // Admission is checked again after the suspending agreement call, because it may have
            // ended while that call was running. The done check stops a dial that was cancelled
            // during the wait.
            val agreed = admissionActive() && callingAgreement() && admissionActive() && !done
            if (!agreed) {
                onAgreementRefused(null)
                finish(CallPhase.Ended(EndKind.CANCELLED_HERE, agreementFailure(), false), true)
                return@launch
            }
            _ui.update { it.copy(phase = CallPhase.Calling("Calling ${peer.name}…")) }
            // Ringback plays only when the ticket asks for it and the other side has not joined
            // yet. A joined ticket counts as ringback already finished.
            ringbackOn = ticket.ringbackTone && !ticket.joined
            ringbackFinished = ticket.joined
            media.setFarAudio(false)
            if (ticket.joined) {
                markAnswered(by = "at-start")
                // When the joiner is already present and no ready wait is needed, the call is live
                // at once, so it is marked as crossed.
                if (!ticket.awaitReady) {
                    liveBacked = true
                    crossedJoiner = true
                }
            }
            watch(ticket.callId, after = "")
            joinRoom(
                ticket.mediaUrl,
                ticket.mediaToken,
                "Couldn't reach ${peer.name}. Check your connection and try again.",
            )
        }
    }

    fun ringIn(callId: String) {
        this.callId = callId
        openCallTrace(callId)
        observe(callId, "rang")
        _ui.update { it.copy(phase = CallPhase.Incoming("Incoming call from ${peer.name}")) }
        media.setFarAudio(false)
        scope.launch {
            try {
                api.ringing(callId)
                note("ringing acked")
            } catch (e: SwitchboardError) {
                // The server no longer knows this call, so it was ended on the other side.
                if (e.status == 409 || e.status == 404) {
                    finish(CallPhase.Ended(EndKind.CANCELLED_THERE, "Call ended.", false))
                    return@launch
                }
                note("ringing ack not delivered status=${e.status}")
            }
            // Watching begins after the ringing ack, or after a failed ack that is not 404 or 409.
            watch(callId, after = "ringing")
        }
        if (!deferIncomingMedia) {
            mediaJob = scope.launch {
                if (!admissionActive() || !localCallingAgreement()) return@launch
                val authorized = authorizeIncoming(callId)
                // Every condition is checked again after authorization suspends. The call may have
                // ended, been answered here, or lost agreement while waiting, and media must not
                // start in any of those cases.
                if (!authorized || !admissionActive() || !localCallingAgreement() || done || answeredHere) return@launch
                startPreparation()
                prepareCalleeMedia(callId)
            }
        }
    }

    private suspend fun prepareCalleeMedia(callId: String) {
        incomingMediaStarted = true
        val ticket = try {
            // At most 3 attempts are made. Attempts after the first show their count, for example
            // "try 2 of 3".
            retryNetwork(3) { attempt ->
                _ui.update {
                    it.copy(
                        connecting = if (attempt == 1) "Connecting..."
                        else "Connecting... (try $attempt of 3)",
                    )
                }
                api.mediaTicket(callId)
            }
        } catch (
            @Suppress("SwallowedException") e: SwitchboardError,
        ) {
            null
        }
        if (ticket == null) {
            note("no media ticket")
            _ui.update { it.copy(connecting = "Could not connect the call") }
            val failure = "The call from ${peer.name} dropped before it connected."
            mediaFailure = failure
            // Abandon only if the user already answered. Otherwise the failure is kept, so a later
            // answer can report it.
            if (answeredHere) abandon(failure)
            return
        }
        // Once answered here, agreement is not checked again. Before the answer, losing local
        // agreement stops the join.
        if (!admissionActive() || done || !answeredHere && !localCallingAgreement()) return
        joinRoom(
            ticket.mediaUrl,
            ticket.mediaToken,
            "The call from ${peer.name} dropped before it connected.",
        )
    }

    fun isStartingCapture(): Boolean = startup != null && !conversationOpen && !done

    fun acceptAnswerBoundary(source: String, atElapsedMs: Long = clock.elapsedMs()) {
        // Only a callee that has not answered and whose call is not finished can accept an answer.
        if (done || answeredHere || role != Role.CALLEE) return
        // Only the first answer boundary sets the time and writes the trace. Later calls still go
        // on to begin capture.
        if (fingerAnswerMs == null) {
            fingerAnswerMs = atElapsedMs
            trace.add(atElapsedMs to "answer-accept source=$source")
            traceNote("answer-accept source=$source", atElapsedMs)
        }
        beginAnswerCapture()
    }

    private fun startAnswerDeadline() {
        // Repeated taps keep the first tap time and arm the deadline only once.
        if (answerTapMs != null) return
        answerTapMs = clock.elapsedMs()
        note("answer-tap")
        armAnswerDeadline()
    }

    private var answerPrepared = false
    private var destinationPrepared = false
    internal var held = false
    internal var inHold = false
    internal var muted = muted
    private var originSet = false
    private var startupAdopted = false
    private var startupAttempted = false
    val ui: StateFlow<CallUi> = _ui.asStateFlow()
    internal var holdCause: String? = null

    private fun beginAnswerCapture() {
        if (
            !keepAtAnswer ||
            role != Role.CALLEE ||
            startupAttempted ||
            done ||
            !admissionActive()
        ) return
        // A check that throws counts as a refusal.
        val localApproved = runCatching { localCallingAgreement() }.getOrDefault(false)
        if (!localApproved) return
        val local = runCatching { consentLocal?.invoke() }.getOrNull() ?: return
        if (!local.mineAgreed) {
            return
        }
        val recordingPeer = runCatching { agreementOwner() }.getOrNull() ?: return
        val id = callId ?: return
        // The finger tap time is preferred, then the answer tap, then the current time.
        val tapped = fingerAnswerMs ?: answerTapMs ?: clock.elapsedMs()
        // The recording clock starts just before the answer tap.
        originSet = true
        // The recording origin is placed 10 ms before the tap, so a tap at 5000 ms elapsed gives
        // an origin of 4990 ms.
        startElapsedMs = tapped - 10L
        // The wall-clock origin is the current wall time minus the time elapsed since the origin.
        // With a wall time of 1,000,000, 5200 ms elapsed and an origin of 4990, it is 999,790.
        startWallMs = clock.wallMs() - (clock.elapsedMs() - startElapsedMs)
        val capture = AnswerCapture(startElapsedMs)
        // This is set before any work is launched, so a repeated call returns at the guard and
        // never opens a second capture.
        startupAttempted = true
        startup = capture
        capture.control(muted, inHold || held, tapped, holdCause ?: "hold")
        media.keepOwnAtAnswer(capture, startElapsedMs)
        val answerTap = answerTapMs ?: clock.elapsedMs()
        // Completed with the opened handle, or with null when the recorder could not start.
        val startupReady = CompletableDeferred<RecordingHandle?>()
        this.startupReady = startupReady
        preparedDestination = local.consent.destination
        destinationPrepared = true
        // NonCancellable detaches this job from the scope's job, so cancelling the scope cannot
        // stop it before startupReady is completed.
        scope.launch(NonCancellable + blocking) {
            var opened: RecordingHandle? = null
            try {
                // Without storage room no recording is opened and startup completes with null.
                opened = if (recorder.storageRoom()) recorder.begin(
                    CallClock(
                        id,
                        startElapsedMs,
                        startWallMs,
                        true,
                        recordingPeer,
                        me.id,
                        answerTap,
                    ),
                    local.consent,
                ) else null
                if (
                    opened == null ||
                    !opened.retentionReserved() ||
                    // Wait for the writers to be ready, bounded by the preparation limit.
                    !opened.probeWriters(minOf(500L, preparationBoundMs)).ok ||
                    !capture.attach(opened)
                ) {
                    // End whatever was opened and complete with null so startup never waits forever.
                    failedStartupHandle = opened
                    opened?.end(EndReason.FAILED)
                    startupReady.complete(null)
                    refreshRecordingScreen()
                } else {
                    startupReady.complete(opened)
                    // Later health reports refresh the recording screen.
                    opened.onHealth(object : HealthListener {
                        override fun changed(health: RecordingHealth) {
                            recorderHealth = health
                            refreshRecordingScreen()
                        }
                    })
                }
            } catch (cause: Exception) {
                failedStartupHandle = opened
                opened?.end(EndReason.FAILED)
                startupReady.complete(null)
                refreshRecordingScreen()
            }
        }
        // While startup is pending, hang up as soon as admission or the local agreement is withdrawn.
        scope.launch {
            // The watch stops once the session is done, a different capture has replaced this one,
            // or startup has been adopted. The identity check keeps a stale loop from sealing a
            // newer capture.
            while (!done && startup === capture && !startupAdopted) {
                if (!admissionActive() || !localCallingAgreement()) {
                    capture.seal(EndReason.FAILED)
                    hangUp()
                    break
                }
                delay(100)
            }
        }
        _ui.update {
            it.copy(
                phase = CallPhase.Connecting(""),
            )
        }
    }

    suspend fun prepareAnswer(): Boolean {
        // Without keepAtAnswer, the checks run with no deadline and no early capture.
        if (!keepAtAnswer) return prepareAnswerChecks()
        if (done || answeredHere || !admissionActive()) return false
        startAnswerDeadline()
        beginAnswerCapture()
        // Whatever is left of the preparation bound since the answer tap, at least 1 ms.
        val remaining = maxOf(
            1L,
            preparationBoundMs - (clock.elapsedMs() - (answerTapMs ?: clock.elapsedMs())),
        )
        // Running out of time counts as not prepared.
        return withTimeoutOrNull(remaining) { prepareAnswerChecks() } ?: false
    }

    private suspend fun prepareAnswerChecks(): Boolean {
        val id = callId ?: return false
        if (done || answeredHere || !admissionActive()) return false
        // Admission and done are checked again after every suspending call, because either can
        // change while it waits.
        if (!authorizeIncoming(id) || !admissionActive() || done) return false
        val who = resolveIncomingPeer() ?: return false
        if (!admissionActive() || done) return false
        peer = who
        _ui.update {
            it.copy(
                phase = (it.phase as? CallPhase.Incoming)?.let { _ ->
                    CallPhase.Incoming("Incoming call from ${who.name}")
                } ?: it.phase,
                peer = who,
            )
        }
        onPeerResolved(who)
        val agreementActive = callingAgreement()
        if (!agreementActive || !admissionActive() || done) {
            // A refused or withdrawn agreement is reported with the call id, even though the peer
            // was already published.
            onAgreementRefused(id)
            return false
        }
        // This is set only after every check has passed.
        answerPrepared = true
        return true
    }

    private var answerPost: Job? = null
    private var answerJob: Job? = null
    private var admissionJob: Job? = null
    private var readySent = false
    private var answerChecking = false
    private var firstFarSoundAt: Long? = null
    /** When the answer was tapped, the start of the tap-to-answered timing. */
    @Volatile private var answerTapMs: Long? = null

    /** Answer the ringing call from the call screen. */
    fun answer() {
        // A second tap while a check is in flight, after the answer, or after the call ends does
        // nothing, so only one answer attempt runs at a time.
        if (done || answeredHere || answerChecking) return
        // Past the ringing phase, an answer is still accepted when keepAtAnswer is set and a
        // capture was started or the answer already prepared.
        if (!(ui.value.phase is CallPhase.Incoming ||
                (keepAtAnswer && (startup != null || answerPrepared)))) return
        answerChecking = true
        startAnswerDeadline()
        beginAnswerCapture()
        val job = scope.launch {
            try {
                // A prepared answer skips prepareAnswer; admission is checked after preparing, and
                // a call that ended meanwhile is not opened.
                val opened = (answerPrepared || prepareAnswer()) &&
                    admissionActive() &&
                    !done
                if (!opened) {
                    // Not admitted: end the call.
                    hangUp()
                    return@launch
                }
                // Consumed here so a later answer has to prepare again.
                answerPrepared = false
                answerAdmitted()
            } finally {
                // Cleared on every path, including hang-up and cancellation, so a later answer is
                // not blocked for good.
                answerChecking = false
            }
        }
        answerJob = job
    }

    private fun answerAdmitted() {
        answeredHere = true
        watchFarAudio()
        // Without a call id the call is marked answered locally, and the answered post, media and
        // admission are all skipped.
        val id = callId ?: return
        firstFarSoundAt = null
        media.rearmFirstFarSound()
        _ui.update {
            it.copy(phase = CallPhase.Connecting("Connecting to ${peer.name}…"))
        }
        note("answered here")

        // Mark `answered` before the audio bridge opens.
        markAnswered("at-start")
        answerTapMs?.let { note("tap-to-answered ms=${clock.elapsedMs() - it}") }
        observe(id, "answered")
        // The answered post runs on its own job; the ready post in admitCallee waits for it.
        answerPost = scope.launch { retryAnswer(id, op = AnswerNotifier(this@CallSession, id)) }
        // Media already started for the incoming call is left running; cancelling it here would
        // restart a stream that is still coming up.
        val mediaAlreadyStarting = incomingMediaStarted && mediaJob?.isActive == true
        if (!ui.value.mediaUp && !mediaAlreadyStarting) {
            mediaJob?.cancel()
            mediaFailure = null
            mediaJob = scope.launch { prepareCalleeMedia(id) }
        }
        startPreparation()
        admissionJob = scope.launch { admitCallee(id) }
        onLive()
    }

    private suspend fun admitCallee(id: String) {
        when (val admit = decideAndOpen(id, true)) {
            Admit.Over -> return
            is Admit.Refused -> {
                val why = admit.why
                answerRefusal = why
                note(
                    "not ready at the answer: ${why.why.name}: ${why.detail}" +
                        if (why.notConnected) " (recorder proven, room not joined)" else ""
                )
                finishNotReady(why, CaptureWords.calleeLine(why, peer.name, neutralLineApproved), true)
                return
            }
            Admit.RefusedOpening -> {
                endRefusedOpening()
                return
            }
            Admit.Opened -> Unit
        }
        scope.launch {
            // The ready post follows the answered post.
            answerPost?.join()
            // readySent keeps the ready post to one send even when admission runs more than once.
            if (done || readySent) return@launch
            readySent = true
            val posted = retryAnswer(id, true, ReadyNotifier(this@CallSession, id))
            note("ready sent")
            // Only an OVER report ends the call; an unacknowledged ready leaves it running.
            if (posted == Report.OVER && !done) {
                note("ready refused: the switchboard says this call is over; ending this attempt")
                finish(CallPhase.Ended(EndKind.FAILED, "Call ended.", false), false)
            }
        }
    }

    private suspend fun decideAtAnswer(id: String): Unready? = decide(id, true)

    /** Why the recorder or the far-audio path can't run yet, or null when both can. */
    private fun pathsNotReady(): Unready? {
        // The recorder check comes first, so its detail wins when both paths are not ready.
        val detail = media.captureNotReady() ?: media.farPathNotReady()
        if (detail != null) {
            return Unready(NotReady.RECORDER_UNAVAILABLE, detail)
        }
        return null
    }

    private sealed interface Admit {
        /** The conversation is open. */
        object Opened : Admit

        /** The decision refused, for the reason it carries. */
        class Refused(val why: Unready) : Admit

        /** Opening refused without a recoverable reason. */
        object RefusedOpening : Admit

        /** The session was already done. */
        object Over : Admit
    }

    /** Settled once with the readiness failure, or `null` when ready. */
    private val readiness = CompletableDeferred<Unready?>()

    /** True once readiness was settled; see finishReadiness. */
    @Volatile
    private var readinessSettled = false
    @Volatile
    private var readinessFailure: Unready? = null

    /** Completed once the room has been joined. */
    private val roomJoined = CompletableDeferred<Unit>()
    private var answerDeadlineJob: Job? = null
    private var answerDeadlineAt: Long? = null

    /** This device's own answer has been accepted (role CALLEE only). */
    private var answeredHere = false
    private var callerDeadlineAt: Long? = null

    /** The reason the last opening was refused, read when deciding whether to try again. */
    private var openRefusal: Unready? = null

    /** The last recorder health reported for this call. */
    @Volatile
    private var recorderHealth: RecordingHealth? = null

    /** The refusal recorded for the callee when its admission expired. */
    @Volatile
    private var answerRefusal: Unready? = null

    @Volatile
    private var recorderProven = false

    /** What the decision has been waiting on, so the deadline can give it a name. */
    @Volatile
    private var decideStage = NotReady.RECORDER_UNAVAILABLE

    /**
     * Waits for readiness, the room and the paths, then confirms the agreement.
     * Returns the reason this side is not ready, or `null` when it is.
     */
    private suspend fun decide(id: String, atAnswer: Boolean = false): Unready? {
        decideStage = NotReady.RECORDER_UNAVAILABLE
        val run: suspend () -> Prep = run@{
            readiness.await()?.let { return@run Prep(it) }
            roomJoined.await()
            waitForPaths(needRoom = false)?.let { return@run Prep(it) }
            // While the agreement is being confirmed, an expiry names AGREEMENT_UNKNOWN;
            // afterwards the stage falls back so a later expiry names the recorder.
            decideStage = NotReady.AGREEMENT_UNKNOWN
            val prep = Prep(confirmAgreement(id))
            decideStage = NotReady.RECORDER_UNAVAILABLE
            prep
        }
        return run().unready
    }

    private suspend fun decideAndOpen(
        id: String,
        atAnswer: Boolean,
        beforeOpen: () -> Unit = {},
    ): Admit {
        // The first decision happens before the loop; each recoverable opening refusal loops back
        // for a fresh decision, so a path that stalled after deciding is re-checked rather than
        // opened blindly.
        var unready = decide(id, atAnswer)
        while (true) {
            if (done) return Admit.Over
            if (unready != null) return Admit.Refused(unready)
            beforeOpen()
            if (openConversation()) return Admit.Opened
            // Opening can fail because the session finished meanwhile; that is reported as over,
            // not as a refusal.
            if (done) return Admit.Over
            val refusal = openRefusal
            // Only a recoverable refusal is retried; no recorded reason or an unrecoverable one
            // ends admission here.
            if (refusal == null || !refusal.recoverable) return Admit.RefusedOpening
            // A recoverable refusal: wait briefly and decide again.
            note(
                "a path stalled between the decision and the opening: ${openRefusal?.detail}" +
                    "; waiting inside the deadline and deciding again"
            )
            // The retry runs until the deadline's expiry finishes the session and the done check
            // above returns Over.
            delay(50L)
            unready = decide(id, atAnswer)
        }
    }

    /**
     * The callee's answer deadline takes precedence; the caller's applies only when no answer
     * deadline was armed.
     */
    private val admissionDeadlineAt: Long? get() = if (answerDeadlineAt != null) answerDeadlineAt else callerDeadlineAt

    private fun armAnswerDeadline() {
        if (!done && role == Role.CALLEE) {
            if (answerDeadlineAt == null) {
                // The deadline is fixed on the elapsed clock once; repeated calls neither move it
                // nor launch a second timer.
                answerDeadlineAt = clock.elapsedMs() + preparationBoundMs
                answerDeadlineJob = scope.launch {
                    delay(preparationBoundMs)
                    expireAdmission()
                }
            }
        }
    }

    private fun armCallerDeadline() {
        if (!done && role == Role.CALLER) {
            if (callerDeadlineAt == null) {
                // This shares answerDeadlineJob with the callee's timer; a session has one role,
                // so only one of the two is ever armed.
                callerDeadlineAt = clock.elapsedMs() + preparationBoundMs
                answerDeadlineJob = scope.launch {
                    delay(preparationBoundMs)
                    expireAdmission()
                }
            }
        }
    }

    /**
     * A failed writer in either direction wins over every other reason; next, a callee whose own
     * answer was never accepted gets a recoverable refusal.
     */
    private fun expiryUnready(): Unready {
        recorderHealth?.let { health ->
            if (health.me == DirectionHealth.FAILED || health.them == DirectionHealth.FAILED) {
                return Unready(
                    NotReady.RECORDER_UNAVAILABLE,
                    "a writer has failed")
            }
        }
        if (role == Role.CALLEE && !answeredHere)
            return Unready(
                NotReady.RECORDER_UNAVAILABLE,
                "the answer's authorization had not returned within the preparation bound of $preparationBoundMs ms",
                true)
        // The last flag is set only for a callee stalled at the recorder stage with the recorder
        // proven but the room not joined.
        return Unready(
            decideStage,
            "not decided within the preparation bound of $preparationBoundMs ms",
            role == Role.CALLEE &&
                decideStage == NotReady.RECORDER_UNAVAILABLE &&
                recorderProven &&
                !roomJoined.isCompleted,
        )
    }

    /** The preparation bound ran out before the conversation opened. */
    private fun expireAdmission() {
        // Expiry does nothing once the session is done or the conversation is open, so a timer
        // firing late is harmless.
        if (!done && !conversationOpen) {
            val why = expiryUnready()
            // The pending admission is cancelled before finishing so it cannot open after the
            // refusal.
            admissionJob?.cancel()
            if (role == Role.CALLEE) {
                // Only the callee keeps the refusal; the caller's reason goes out through
                // finishNotReady alone.
                answerRefusal = why
            }
            note(
                "not ready at the ${if (role == Role.CALLEE) "answer deadline" else "readiness-backed live"}: " +
                    "${why.why.name}: ${why.detail}" +
                    if (why.notConnected) " (recorder proven, room not joined)" else ""
            )
            finishNotReady(
                why,
                if (role == Role.CALLER) CaptureWords.placedCallerLine(why.why, peer.name)
                else CaptureWords.calleeLine(why, peer.name, neutralLineApproved),
                true,
            )
        }
    }

    /** Fixes the call's start one second back, once. */
    private fun setOrigin() {
        if (originSet) return
        originSet = true
        // Both clocks step back by the same 1000 ms, so elapsed and wall starts stay aligned; for
        // example an elapsed reading of 5000 gives a start of 4000.
        startElapsedMs = clock.elapsedMs() - 1_000
        startWallMs = clock.wallMs() - 1_000
    }

    /** Settles readiness once; later calls are ignored. */
    private fun finishReadiness(why: Unready?) {
        // The flag is checked before completing, so the first reason, including null for ready, is
        // the one every waiter sees.
        if (readinessSettled) return
        readinessFailure = why
        readinessSettled = true
        readiness.complete(why)
    }

    // A startup recorder that failed its proof; the fallback preparation waits until it is released.
    @Volatile
    private var failedStartupHandle: RecordingHandle? = null
    private var preparationJob: Job? = null

    // Completes with the startup recorder, or with null when the startup proof failed.
    private var startupReady: CompletableDeferred<RecordingHandle?>? = null

    /**
     * Launches recorder preparation for the callee and resolves readiness with its outcome.
     */
    private fun startPreparation() {
        if (preparationJob != null || done || role != Role.CALLEE) return
        // In keep mode, before the answer tap, preparation is skipped once the local side has agreed.
        if (keepAtAnswer && answerTapMs == null && agreementOwner() != null &&
            consentLocal?.invoke()?.mineAgreed == true) return
        // Preparation needs a call id and a non-blank peer id; without either it stays unlaunched
        // and may be started again later.
        val id = callId ?: return
        if (peer.id.isBlank()) return
        preparationJob = scope.launch {
            val why =
                try {
                    // A null result from prepareRecorder means the recorder is ready, so the proof
                    // flag is set before waiting for the paths.
                    prepareRecorder(id) ?: run {
                        recorderProven = true
                        waitForPaths(true)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Unready(NotReady.RECORDER_UNAVAILABLE, "preparation threw ${e.javaClass.simpleName}")
                }
            finishReadiness(why)
        }
    }

    /** Launches the caller's wait for recording paths, then resolves readiness and admits the caller. */
    private fun startCallerPreparation() {
        // An already completed readiness means the caller has nothing left to prepare.
        if (preparationJob != null || done || role != Role.CALLER || readiness.isCompleted) return
        preparationJob = scope.launch {
            val why =
                try {
                    waitForPaths(true)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Unready(NotReady.RECORDER_UNAVAILABLE, "preparation threw ${e.javaClass.simpleName}")
                }
            finishReadiness(why)
            // The caller is admitted only after readiness is resolved, whatever its outcome.
            maybeAdmitCaller()
        }
    }

    private suspend fun prepareRecorder(id: String): Unready? {
        // Adopt the startup recorder when its proof succeeded; otherwise fall back to a fresh one.
        if (handle != null) return null
        startupReady?.let { ready ->
            val adopted = ready.await()
            // The await can finish after the call ended; checking here keeps a recorder from being
            // adopted or acquired for a finished call.
            if (done) return Unready(NotReady.RECORDER_UNAVAILABLE, "call ended during startup")
            if (adopted != null) {
                // When the startup taps cannot be adopted, readiness fails instead of acquiring a
                // second recorder.
                if (adopted.adoptStartupTaps()) {
                    startupAdopted = true
                    handle = adopted
                    adopted.onStopState { stopStateChanged(it) }
                    adopted.farAudioAvailable(
                        farAudioState.present && farAudioState.audio && !farAudioState.reconnecting
                    )
                    return null
                }
                return Unready(NotReady.RECORDER_UNAVAILABLE, "startup taps superseded")
            }
            // The startup proof failed: drop the early capture and wait until the failed
            // startup recorder is released.
            startup?.let {
                it.discard()
                media.clearOwnAtAnswer(it)
            }
            startup = null
            startupReady = null
            note("startup-proof-fallback earlySound=discarded")
            // Each poll ends only when no failed startup recorder is recorded or it reports its
            // startup released, or when the call ends; until then it rechecks every 5 ms.
            while (true) {
                val taggedHandle = failedStartupHandle
                if (taggedHandle == null || taggedHandle.startupReleased()) {
                    // The origin is cleared so setOrigin below sets it again for the fresh
                    // recorder.
                    originSet = false
                    break
                }
                if (done) return Unready(NotReady.RECORDER_UNAVAILABLE, "call ended during fallback")
                delay(5)
            }
        }
        setOrigin()
        // The storage check runs on the blocking dispatcher.
        if (!withContext(blocking) { recorder.storageRoom() }) {
            return Unready(NotReady.LOW_STORAGE, "less room than the storage rule needs")
        }
        // Read one consent snapshot, retrying while the read fails; without a recorded consent,
        // fall back to one built from the peer.
        var consent: RecordingConsent
        while (true) {
            val read =
                try {
                    consentLocal?.invoke()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    delay(500)
                    continue
                }
            // A failed read retries every 500 ms with no limit; a successful read that yields null
            // falls back to a consent built from the peer, with a false flag and the value 3.
            consent = read?.consent ?: RecordingConsent(peer.id, peer.name, false, 3)
            break
        }
        // A consent destination that differs from the expected one ends preparation before any
        // recorder is acquired.
        if (!sameDestination(consent.destination)) {
            return Unready(
                NotReady.AGREEMENT_UNKNOWN,
                "the archive changed before the recorder began",
            )
        }
        val h = acquireRecorder(id, consent)
        if (h == null) {
            recordingFailed = true
            return Unready(NotReady.RECORDER_UNAVAILABLE, "the recorder could not begin")
        }
        // The call can end during acquisition; the new recorder is discarded here so it is never
        // stored in handle.
        if (done) {
            discardRecorder(h)
            return Unready(NotReady.RECORDER_UNAVAILABLE, "the call ended while the recorder was prepared")
        }
        preparedDestination = consent.destination
        destinationPrepared = true
        handle = h
        recordingFailed = false
        // The stop callback is registered only when the stop was not already taken here.
        if (!stoppedHere) h.onStopState { stopStateChanged(it) }
        h.farAudioAvailable(farAudioState.present && farAudioState.audio && !farAudioState.reconnecting)
        // Each report refreshes the recording screen; only the first writer loss while the call
        // is live is noted.
        h.onHealth(object : HealthListener {
            override fun changed(health: RecordingHealth) {
                recorderHealth = health
                refreshRecordingScreen()
                if (done || recordingFailed ||
                    (health.me != DirectionHealth.FAILED && health.them != DirectionHealth.FAILED)
                ) return
                recordingFailed = true
                note("RECORDING-CAPTURE: the audio writer lost captured frames")
            }
        })
        // Reserve retention for a writer stall before the probe runs.
        if (!withContext(blocking) { h.retentionReserved() }) {
            return Unready(
                NotReady.RECORDER_UNAVAILABLE,
                "the retention for a writer stall could not be reserved",
            )
        }
        // The probe time is measured with the session clock and logged with its outcome.
        val thirdStarted = clock.elapsedMs()
        val probe = withContext(blocking) { probeRecorderWriters(h) }
        val thirdMs = clock.elapsedMs() - thirdStarted
        note("proof-done ok=${probe.ok} ms=$thirdMs")
        if (!probe.ok) {
            return Unready(
                NotReady.RECORDER_UNAVAILABLE,
                "a writer did not complete the probe (me=${probe.me} them=${probe.them}): ${probe.detail}",
            )
        }
        return null
    }

    private var agreement: ConsentFlow.Read? = null

    /** Begins a recorder off the main thread; a half-begun recorder is discarded on any failure. */
    private suspend fun acquireRecorder(id: String, consent: RecordingConsent): RecordingHandle? {
        val handle = Ref.ObjectRef<RecordingHandle?>()
        try {
            // The handle is kept outside the block so a recorder that began before a failure or
            // cancellation can still be discarded.
            withContext(blocking, RecorderAcquirer(handle, this, id, consent))
        } catch (e: CancellationException) {
            // The half-begun recorder is ended before the cancellation is rethrown, so cancelling
            // never leaves a recorder running.
            handle.element?.let { discardRecorder(it) }
            throw e
        } catch (e: Exception) {
            note("recorder begin threw ${e.javaClass.simpleName}: ${e.message}")
            handle.element?.let { discardRecorder(it) }
            return null
        }
        return handle.element
    }

    private fun discardRecorder(h: RecordingHandle) {
        try {
            h.end(EndReason.FAILED)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            note("recorder discard threw ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /** Polls both capture paths every 50 ms until they are ready (null) or the call has ended. */
    private suspend fun waitForPaths(needRoom: Boolean = false): Unready? {
        if (needRoom) {
            roomJoined.await()
        }
        while (true) {
            // Returns null only when both paths report ready; the capture path is checked first,
            // and the far path only once capture is ready.
            media.captureNotReady() ?: media.farPathNotReady() ?: return null
            // The ready check runs before the end check, so paths that become ready as the call
            // ends still count as ready.
            if (done) {
                return Unready(NotReady.RECORDER_UNAVAILABLE, "the call ended")
            }
            delay(READINESS_POLL_MS)
        }
    }

    /** Reads the agreement, on the consent context when one is set; the read is cancelled with the caller. */
    private suspend fun readAgreement(id: String): ConsentFlow.Read {
        // With no consent context the read runs on the caller's coroutine, and its exceptions
        // propagate directly.
        if (consentContext === EmptyCoroutineContext) {
            return consentRead(id)
        }
        // Failures are wrapped in a Result so the async body does not fail on its own; getOrThrow
        // rethrows them to the caller.
        val ran = scope.async(consentContext) {
            try {
                Result.success(consentRead(id))
            } catch (e: Exception) {
                Result.failure<ConsentFlow.Read>(e)
            }
        }
        try {
            return ran.await().getOrThrow()
        } catch (e: CancellationException) {
            // Cancelling the caller also cancels the read, because it runs in the session scope
            // rather than as a child of the caller.
            ran.cancel()
            throw e
        }
    }

    /** Re-reads the agreement every 500 ms until it carries a reply or both sides agreed. */
    private suspend fun confirmAgreement(id: String): Unready? {
        while (true) {
            // A failed read is treated like a read with no answer yet, and the loop keeps polling.
            val read: ConsentFlow.Read? = try {
                readAgreement(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                note("consent read failed ${e.javaClass.simpleName}: ${e.message}")
                null
            }
            if (read != null && (read.reply != null || read.consent.bothAgreed)) {
                agreement = read
                placeDecision(read)
                // The agreement, decision and observation are recorded before the destination
                // check, so they are kept even when that check refuses.
                rememberObservation(read.observation)
                if (!sameDestination(read.destination)) {
                    return Unready(NotReady.AGREEMENT_UNKNOWN, "the archive changed between preparation and opening")
                }
                return if (read.consent.bothAgreed) {
                    null
                } else if (read.far !is FarConsent.NotGiven && (read.far !is FarConsent.Given || read.mineAgreed)) {
                    Unready(NotReady.AGREEMENT_UNKNOWN, "the other person's agreement is not known")
                } else {
                    Unready(NotReady.AGREEMENT_REFUSED, "an agreement does not stand")
                }
            }
            delay(500L)
        }
    }

    private suspend fun openConversation(): Boolean {
        val plan = planOpening() ?: return false
        decideStage = NotReady.RECORDER_UNAVAILABLE
        val opened = try {
            offMain(journalContext) {
                plan.handle.prepareOpening(
                    plan.now,
                    plan.answeredAt,
                    startWallMs + (plan.now - startElapsedMs),
                    plan.read.consent,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            note("the recorder could not prepare the opening ${e.javaClass.simpleName}: ${e.message}")
            false
        }
        // A call that ended while the opening was prepared is not committed, even when preparation
        // succeeded.
        if (done) {
            return false
        }
        if (!opened) {
            openRefusal = Unready(
                NotReady.RECORDER_UNAVAILABLE,
                "the recorder could not open both directions of the conversation",
            )
            return false
        }
        return commitOpening(plan)
    }

    /** What the commit needs, captured under [admissionLock] by [planOpening]. */
    private class OpeningPlan(
        val handle: RecordingHandle,
        val read: ConsentFlow.Read,
        val now: Long,
        val answeredAt: Long,
    )
    private var consentJob: Job? = null
    internal var liveBacked = false
    private var openAccountLost = false
    internal var ringbackFinished = false
    private var far: FarConsent? = null

    /** Guards the opening's plan and commit. */
    private val admissionLock: Any = Any()

    /** Checks, under the lock, that the conversation may still open and captures what the commit needs. */
    private fun planOpening(): OpeningPlan? {
        synchronized(admissionLock) {
            // Returning null here without setting openRefusal leaves the refusal empty, so
            // endRefusedOpening does nothing for a call that is done or already open.
            if (done || conversationOpenedAtElapsedMs != null) return null
            val handle = handle ?: return null
            openRefusal = null
            openAccountLost = false
            val unready = admissionRecheck(handle)
            if (unready != null) {
                openRefusal = unready
                return null
            }
            val agreement = agreement
            if (agreement != null && agreement.consent.bothAgreed) {
                val now = clock.elapsedMs()
                // When no answer time was recorded, the answer time falls back to the opening
                // time.
                return OpeningPlan(handle, agreement, now, answeredAtElapsedMs ?: now)
            }
            openRefusal = Unready(NotReady.AGREEMENT_UNKNOWN, "no confirmed agreement stood at the opening")
            return null
        }
    }

    /** Opens the conversation once; on refusal the reason is left in [openRefusal]. */
    private fun commitOpening(plan: OpeningPlan): Boolean {
        synchronized(admissionLock) {
            // Rechecked because the state may have changed between planOpening and this commit,
            // since the lock is released in between.
            if (done || conversationOpenedAtElapsedMs != null) return false
            val h = plan.handle
            openRefusal = null
            openAccountLost = false
            // The admission recheck runs a second time under the lock so that an expired deadline,
            // a failed writer or a lost account after planning still refuses the opening.
            val unready = admissionRecheck(h)
            if (unready != null) {
                openRefusal = unready
                return false
            }
            val read = plan.read
            val now = plan.now
            val answeredAt = plan.answeredAt
            val opened = try {
                // The wall time is derived from the elapsed clock, for example startWallMs 1000000
                // with start 500 and now 2500 gives 1002000.
                h.openConversation(now, answeredAt, startWallMs + (now - startElapsedMs), read.consent)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                note("the recorder could not open the conversation ${e.javaClass.simpleName}: ${e.message}")
                false
            }
            if (opened) {
                // Setting this makes the guard at the top of both plan and commit reject any
                // second opening.
                conversationOpenedAtElapsedMs = now
                answerDeadlineJob?.cancel()
                far = read.far
                farKept = true
                read.observation?.let { h.observe(it) }
                rememberObservation(read.observation)
                takeFarAnswer(read)
                _ui.update { it.copy(farConsent = read.reply?.theirs) }
                applyMic()
                // If the recorder gives no opening second, the offset from the call start is used
                // instead, for example 2500 minus 500 ms gives 2.0 seconds.
                media.answered(h.conversationOpenedAtSeconds() ?: ((now - startElapsedMs) / 1000.0), startElapsedMs)
                media.setFarAudio(true)
                media.callLive()
                note("conversation open answeredAt=${answeredAt - startElapsedMs} openedAt=${now - startElapsedMs}")
                refreshRecordingScreen()
                // The consent watcher is started only once, even if this path is reached again.
                if (consentJob == null) {
                    consentJob = scope.launch {
                        // The first poll runs under consentReadLock so it does not overlap with
                        // other consent reads.
                        consentReadLock.withLock { pollOnce() }
                        watchConsent()
                    }
                }
                return true
            }
            openRefusal = Unready(
                NotReady.RECORDER_UNAVAILABLE,
                "the recorder could not open both directions of the conversation",
            )
            return false
        }
    }

    /** Runs [block] on [context] unless that is empty, cancelling the work if the caller is cancelled. */
    private suspend fun <T> offMain(context: CoroutineContext, block: () -> T): T {
        // With no context given, the block runs inline on the caller's thread and exceptions
        // propagate directly.
        if (context == EmptyCoroutineContext) return block()
        // runCatching keeps a failure of the block inside the deferred, so it is rethrown to this
        // caller by getOrThrow instead of cancelling the shared scope.
        val ran = scope.async(context) { runCatching { block() } }
        try {
            return ran.await().getOrThrow()
        } catch (e: CancellationException) {
            // Cancelling the caller does not cancel work started in the session's scope, so the
            // deferred is cancelled here explicitly.
            ran.cancel()
            throw e
        }
    }

    private fun admissionRecheck(h: RecordingHandle): Unready? {
        // The check is by identity, so a replaced handle refuses the opening even if it is equal
        // to the planned one.
        if (handle !== h) {
            return Unready(NotReady.RECORDER_UNAVAILABLE, "the prepared recorder is no longer this call's")
        }
        // Both the active admission and the local agreement must hold, and failing either is
        // reported as a lost account.
        if (admissionActive() && localCallingAgreement()) {
            val admissionDeadlineAt = admissionDeadlineAt
            // The deadline is reached once the elapsed clock equals it, not only after it passes.
            if (admissionDeadlineAt != null && clock.elapsedMs() >= admissionDeadlineAt) {
                return Unready(NotReady.RECORDER_UNAVAILABLE, "the answer deadline had passed at the opening")
            }
            val recorderHealth = recorderHealth
            if (recorderHealth != null &&
                (recorderHealth.me == DirectionHealth.FAILED || recorderHealth.them == DirectionHealth.FAILED)
            ) {
                return Unready(NotReady.RECORDER_UNAVAILABLE, "a writer has failed")
            }
            return pathsNotReady()
        }
        openAccountLost = true
        return Unready(
            NotReady.RECORDER_UNAVAILABLE,
            "the account that took the call is no longer the one signed in",
        )
    }

    private fun endRefusedOpening() {
        if (done) return
        // A lost account hangs up without a not-ready message, and that takes priority over any
        // recorded refusal.
        if (openAccountLost) {
            hangUp()
            return
        }
        val openRefusal = openRefusal ?: return
        finishNotReady(
            openRefusal,
            if (role == Role.CALLER) {
                CaptureWords.placedCallerLine(openRefusal.why, peer.name)
            } else {
                CaptureWords.calleeLine(openRefusal.why, peer.name)
            },
            true,
        )
    }

    private fun maybeAdmitCaller() {
        // A caller is admitted only after the answer, and only when the call is live-backed or
        // waiting for ready, and only if the conversation is not yet open.
        if (role != Role.CALLER || done || !answered || !(liveBacked || awaitingReady) || conversationOpen) return
        if (admissionJob?.isActive == true) return
        // While waiting for ready, one admission job is ever launched, even after it has finished.
        if (awaitingReady && admissionJob != null) return
        admissionJob = scope.launch {
            val id = callId ?: return@launch
            armCallerDeadline()
            val admit = decideAndOpen(id, atAnswer = false) {
                ringbackFinished = true
                stopTone()
            }
            when (admit) {
                Admit.Over -> return@launch
                is Admit.Refused -> {
                    val why = admit.why
                    note("not ready at the readiness-backed live: ${why.why.name}: ${why.detail}")
                    finishNotReady(why, CaptureWords.placedCallerLine(why.why, peer.name), true)
                }
                Admit.RefusedOpening -> endRefusedOpening()
                Admit.Opened -> {
                    if (awaitingReady) {
                        // If the crossed ready cannot be posted, the call is never marked live.
                        if (!postCrossedReady(id)) return@launch
                        if (liveBacked) {
                            if (!wasLive) markLive(true, liveText)
                        } else {
                            awaitFinalLive()
                        }
                    } else if (crossedJoiner && !readySent) {
                        if (postCrossedReady(id)) markLive(liveConfirmed, liveText)
                    } else {
                        markLive(liveConfirmed, liveText)
                    }
                }
            }
        }
    }

    // The switchboard confirmed the crossed call live (`live` by ready, confirmed).
    private var crossedLiveConfirmed = false
    private var crossedJob: Job? = null
    private var toneOn = false
    private var toneWanted = false
    private var watcher: Job? = null

    /**
     * Tells the switchboard this phone is ready on a crossed call, waiting up to
     * 15 seconds for the acknowledgement. Returns whether the call goes on.
     */
    private suspend fun postCrossedReady(id: String): Boolean {
        readySent = true
        // A timeout yields null, which is treated the same as an unacknowledged report.
        val report = withTimeoutOrNull(15_000) {
            retryAnswer(id, unlessDone = true) { notifyReady(id) }
        } ?: Report.UNACKNOWLEDGED
        // The call may have ended while the ready was in flight; a finished call must not be ended
        // again or reported as going on.
        if (done) return false
        when (report) {
            Report.ACKNOWLEDGED -> {
                note("ready acknowledged (crossed call)")
                return true
            }

            Report.OVER -> {
                note("ready refused: the switchboard says this call is over (crossed call); ending this attempt")
                // The switchboard already considers the call over, so it is not told again.
                finish(CallPhase.Ended(EndKind.COULD_NOT_START, "Call ended.", false), tellSwitchboard = false)
                return false
            }

            Report.UNACKNOWLEDGED -> {
                // A confirmed live already showed the switchboard has this ready.
                if (crossedLiveConfirmed) {
                    note("ready not acknowledged within 15000 ms (crossed call), but the switchboard's confirmed live already said it has it; the call goes on")
                    return true
                }
                note("ready not acknowledged within 15000 ms (crossed call); ending this attempt")
                finish(CallPhase.Ended(EndKind.COULD_NOT_START, "Call ended.", false), tellSwitchboard = true)
                return false
            }
        }
    }

    /** Ends the attempt when the final live does not follow this phone's ready within 10 seconds. */
    private fun awaitFinalLive() {
        // Only one crossed watchdog runs at a time; an earlier one, a call already live, or a
        // finished call leaves nothing to wait for.
        if (crossedJob != null || wasLive || done) return
        crossedJob = scope.launch {
            delay(CROSSED_LIVE_BOUND_MS)
            // The timer is not cancelled when the call goes live or ends elsewhere, so it checks
            // both again before ending the attempt.
            if (!done && !wasLive) {
                note("crossed call: the final live did not arrive within 10000 ms of this phone's ready; ending this attempt")
                finish(CallPhase.Ended(EndKind.COULD_NOT_START, "Call ended.", false), tellSwitchboard = true)
            }
        }
    }

    /**
     * On the caller, ends the attempt when the other phone's recorder-backed ready
     * does not arrive within 15 seconds.
     */
    private fun awaitJoinersReady() {
        // Only the caller waits on the other phone's ready, and only when no crossed watchdog is
        // running and no recorder-backed live has been seen.
        if (crossedJob != null || liveBacked || done || role != Role.CALLER) return
        crossedWaiting = true
        crossedJob = scope.launch {
            delay(CROSSED_CONFIRM_BOUND_MS)
            // liveBacked is set by a confirmed live by ready, which also cancels this job; the
            // check covers a live that lands just as the delay ends.
            if (!done && !liveBacked) {
                note("crossed call: the other phone's recorder-backed ready did not arrive within 15000 ms; ending this attempt")
                finish(CallPhase.Ended(EndKind.COULD_NOT_START, "Call ended.", false), tellSwitchboard = true)
            }
        }
    }

    /** Ends the call because this phone could not get ready to record. */
    private fun finishNotReady(why: Unready, line: String, tellSwitchboard: Boolean = true) {
        if (done) return
        // Set before finish so the rest of the session sees the recording failure while the call
        // ends.
        recordingFailed = true
        val kind = when {
            // A callee that refused the agreement ended the call itself; any other callee failure
            // counts as failed, and a caller's as could not start.
            role == Role.CALLEE && why.why == NotReady.AGREEMENT_REFUSED -> EndKind.CANCELLED_HERE
            role == Role.CALLEE -> EndKind.FAILED
            else -> EndKind.COULD_NOT_START
        }
        // A caller waiting on a crossed ready reports the crossed reason; a callee
        // that is still connected reports its ordinary failure reason.
        val notConnectedCallee = why.notConnected && role == Role.CALLEE
        val crossedReason = when {
            role == Role.CALLER && awaitingReady -> why.why.crossedReason
            notConnectedCallee || role != Role.CALLEE -> null
            else -> why.why.ordinaryFailedReason
        }
        finish(
            CallPhase.Ended(kind, line, why.why != NotReady.LOW_STORAGE && why.why.reportsFailed),
            // With a reason to send, the reason itself tells the switchboard.
            tellSwitchboard = tellSwitchboard && crossedReason == null,
            failedReason = crossedReason.takeIf { tellSwitchboard },
            speak = line,
        )
    }

    /** Stops the ringback, and clears [toneWanted] too. */
    private fun stopTone() {
        toneOn = false
        toneWanted = false
        ringback.stop()
    }

    private fun startTone() {
        toneOn = true
        toneWanted = true
        ringback.start()
    }

    /**
     * Joins the media room. If that fails, a callee that has not answered keeps
     * [failure] for later; otherwise the call is abandoned with it.
     */
    private suspend fun joinRoom(url: String, token: String, failure: String) {
        // Callbacks are set before connecting so events that arrive during connect are not lost;
        // each runs its handler in a new coroutine on the session scope.
        media.onFirstFarSound = { scope.launch { firstFarSound() } }
        media.onFarAudioState = { present, audio, reconnecting, alwaysPublished ->
            scope.launch { applyFarAudioState(present, audio, reconnecting, alwaysPublished) }
        }
        media.onPeerWord = { sid, word ->
            scope.launch { joinRoomHoldWord(sid, word) }
        }
        media.onPeerLook = { scope.launch { joinRoomPeerWord() } }
        media.onResumeState = { failed, line ->
            scope.launch { joinRoomResumeState(failed, line) }
        }
        try {
            media.connect(url, token)
            // Marks the room joined and clears an earlier room error and the connecting line.
            _ui.update { it.copy(mediaUp = true, roomError = null, connecting = null) }
            note("room joined")
            // The mic opens and roomJoined completes only after a successful connect.
            openMic()
            // Completing releases anything waiting for the room; a second complete has no effect.
            roomJoined.complete(Unit)
            if (role == Role.CALLER) {
                // Only the caller prepares and may be admitted once the room is up.
                startCallerPreparation()
                maybeAdmitCaller()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being treated as a room
            // failure.
            throw e
        } catch (e: Exception) {
            note("room failed ${e::class.java.simpleName}: ${e.message}")
            // A call already finished must not be abandoned again.
            if (done) return
            if (role == Role.CALLEE && !answeredHere) {
                // A callee that has not answered keeps the failure, so the call does not end
                // before the user answers.
                mediaFailure = failure
                return
            }
            abandon(failure)
        }
    }

    /** Records when the other party was first heard. */
    internal suspend fun firstFarSound() {
        // Only the first far sound is recorded; later ones are ignored.
        if (firstFarSoundAt != null) return
        firstFarSoundAt = clock.elapsedMs()
        note("first far sound")
    }

    private fun abandon(text: String) {
        finish(CallPhase.Ended(EndKind.MEDIA_FAILED, text, true), tellSwitchboard = true)
    }

    private fun watch(id: String, after: String) {
        // Only one watcher runs; a new watch cancels the previous one.
        watcher?.cancel()
        watcher = scope.launch { watchCall(this, id, after) }
    }

    /** Whether the caller should open the line on this live: a "joined" live only when confirmed. */
    private fun callerOpensOn(e: CallEvent): Boolean =
        e.liveBy != "joined" || e.confirmed == true

    /** Whether this live's audio counts as confirmed: a "timeout" live only when confirmed. */
    private fun audioConfirmedBy(e: CallEvent): Boolean =
        e.liveBy != "timeout" || e.confirmed == true

    /**
     * Handles a live on a crossed call. Only a confirmed live by ready admits the
     * call; any other live leaves the status as it was.
     */
    private fun crossedLive(e: CallEvent) {
        if (e.liveBy == "ready" && e.confirmed == true) {
            crossedWaiting = false
            // Cancels any crossed watchdog so it cannot end a call that is now live.
            crossedJob?.cancel()
            crossedLiveConfirmed = true
            liveBacked = true
            liveText = e.text
            markAnswered("live")
            // With the conversation already open the call goes live at once; otherwise the
            // caller's admission decides.
            if (conversationOpen) {
                markLive(true, e.text)
                return
            }
            maybeAdmitCaller()
            return
        }
        note("live by ${e.liveBy} confirmed=${e.confirmed}: not every gated phone is ready, the status stays as it was")
        // A live by "joined" means the callee joined but its ready is still due, so the caller
        // starts the 15 second wait for it.
        if (e.liveBy == "joined") {
            awaitJoinersReady()
        }
    }

    /** Clock for the call's timings; defaults to the app's clock. */
    val clock: ProbeClock = clock ?: Probe.clock

    /** True once the call was answered (noted once). */
    private var answered = false

    /** When this phone learned the call was answered, on [clock]. Null until answered. */
    internal var answeredAtElapsedMs: Long? = null

    /** Crossed call: the switchboard waits for this phone's ready before the call opens. */
    private var awaitingReady = false

    var crossedWaiting = false

    /** The dial request in flight, CALLER only. */
    private var dialJob: Job? = null

    /** The user hung up while the dial was still in flight. */
    private var cancelWhileDialing = false

    /** The text of the live event that opened the caller's side. */
    private var liveText: String? = null

    /** True when the live event that opened the caller's side confirmed the audio. */
    private var liveConfirmed = false

    /** Watches whether the far side's audio keeps arriving while the call is live. */
    val farAudioWatcher = FarAudioWatcher(this.clock::elapsedMs)

    internal var farAudioState = FarAudioState(false, false, false, false)

    internal var farAudioWatching = false
    private var farAudioJob: Job? = null

    /** Changes each time a hold ends; announced to the peer with the hold state. */
    private var holdEpoch = ""

    /** The hold state last announced to the peer. */
    internal var holdTold: Pair<Boolean, String>? = null

    /** When the current hold started, on [clock]. */
    private var holdSinceMs = 0L

    private var holdJob: Job? = null

    /** Whether the last resume attempt failed. */
    private var resumeFailed = false

    /** The peer has put the call on hold. */
    private var peerHeld = false

    private var peerGoneSinceMs: Long? = null

    /** Hold words seen from each peer session. */
    private val peerHistory = HashMap<String, PeerHistory>()

    /**
     * A mute chosen before telecom reported its own mute state; it wins over
     * telecom's first report.
     */
    internal var pendingMute: Boolean? = null

    /** True once telecom reported a mute state. */
    internal var telecomMuteHeard = false

    /** True once a resume failure was seen outside a hold. */
    private var sawHearingFailure = false

    /** Pushes a mute choice back to telecom when telecom reported a different one. */
    var reapplyMute: (Boolean) -> Unit = { }

    /** Why this phone could not show the ring, or null. */
    private var ringRefusal: String? = null

    /** True once the Live phase was shown with confirmed audio. */
    internal var shownConfirmed = false

    /** Moves the session along on a state the switchboard reports for the call. */
    internal fun apply(e: CallEvent) {
        if (role == Role.CALLER) {
            // Terminal events never start the crossed call wait.
            if (e.awaitReady == true && !awaitingReady && !e.terminal) {
                awaitingReady = true
                note("the switchboard awaits this phone's ready (crossed call)")
            }
            receiveRingback(e)
            when (e.state) {
                "pushed" -> _ui.update { it.copy(phase = CallPhase.Calling(e.text)) }
                "calling" -> _ui.update { it.copy(phase = CallPhase.Calling(e.text)) }
                "ringing" -> _ui.update { it.copy(phase = CallPhase.Ringing(e.text)) }
                "answered" -> {
                    // Once live has been shown, a late answered must not pull the screen back to
                    // connecting.
                    if (!wasLive) _ui.update { it.copy(phase = CallPhase.Connecting(e.text)) }
                    markAnswered("answered")
                    if (awaitingReady) maybeAdmitCaller()
                }
                "live" -> when {
                    // In a crossed call, live waits for this phone's ready and goes through the
                    // crossed path instead.
                    awaitingReady -> {
                        crossedLive(e)
                    }

                    callerOpensOn(e) -> {
                        crossedWaiting = false
                        crossedJob?.cancel()
                        liveBacked = true
                        liveText = e.text
                        liveConfirmed = audioConfirmedBy(e)
                        markAnswered("live")
                        if (!conversationOpen) {
                            _ui.update {
                                // Only calling or ringing are replaced, so a phase already past
                                // them is kept.
                                if (it.phase is CallPhase.Calling || it.phase is CallPhase.Ringing) {
                                    it.copy(phase = CallPhase.Connecting(e.text))
                                } else it
                            }
                            maybeAdmitCaller()
                        } else if (liveConfirmed && wasLive && !shownConfirmed) {
                            // Already live but not yet shown as confirmed.
                            markLive(true, e.text)
                        }
                    }

                    else -> {
                        // A live that does not open the caller's side.
                        if (crossedJob == null) {
                            note("live by ${e.liveBy}: the join's own live, nobody has answered for the other phone's recorder, the conversation stays closed")
                        }
                        // A live made by a join waits for the joiners to be ready before anything
                        // opens.
                        if (e.liveBy == "joined") {
                            awaitJoinersReady()
                        }
                    }
                }

                else -> {}
            }
        } else if (e.state == "live" && answeredHere && conversationOpen) {
            // A timeout live counts as confirmed only when the event says so.
            markLive(e.liveBy != "timeout" || e.confirmed == true, e.text)
        }
        // Terminal handling runs last so the phase updates above still happen before the end.
        if (e.terminal) finishRemote(e)
    }

    /** Starts or stops the local ringback tone on each reported state. */
    private fun receiveRingback(e: CallEvent) {
        if (ringbackFinished) return
        val liveSettles = e.state == "live" && !callerOpensOn(e)
        // An answer, or a live that does not open the caller's side, restarts the tone if it is
        // wanted, so the caller keeps hearing ringback until the conversation opens.
        if ((e.state == "answered" || liveSettles) && toneWanted && !e.ended) {
            startTone()
            return
        }
        // Any state past ringing or any ended event finishes ringback for good; later events
        // return early.
        if (e.ended || e.state !in RINGBACK_STATES) {
            ringbackFinished = true
        }
        // The tone plays only while ringing and the event asks for ringback; every other state
        // stops it.
        if (ringbackOn && !ringbackFinished && e.state == "ringing" && e.ringback && !e.ended) {
            startTone()
        } else {
            stopTone()
        }
    }

    /** Records the first answer once, with its time on [clock]. */
    private fun markAnswered(by: String) {
        // Only the first answer counts, and nothing is recorded once the session is done.
        if (answered || done) return
        answered = true
        if (answeredAtElapsedMs == null) answeredAtElapsedMs = clock.elapsedMs()
        note("call-answered by=$by")
    }

    /**
     * Shows the call as live. [text] replaces the default "Connected to" line;
     * [confirmed] marks the call audio as confirmed.
     */
    private fun markLive(confirmed: Boolean, text: String? = null) {
        // The previous value decides the first-live actions below, which must run once only.
        val wasLive = this.wasLive
        this.wasLive = true
        watchFarAudio()
        if (!wasLive && role == Role.CALLER) markAnswered("live")
        ringbackFinished = true
        stopTone()
        if (confirmed) shownConfirmed = true
        _ui.update { it.copy(phase = CallPhase.Live(text ?: "Connected to ${peer.name}.", confirmed, holdScreen)) }
        // onLive is called once, after the screen shows the call live.
        if (!wasLive && role == Role.CALLER) onLive()
    }

    private fun watchFarAudio() {
        if (done) return
        // Only one watch runs at a time; it is re-armed through scheduleFarAudioCheck.
        if (farAudioWatching) return
        farAudioWatching = true
        farAudioWatcher.update(
            farAudioState.present,
            farAudioState.audio,
            farAudioState.reconnecting,
            farAudioState.alwaysPublished
        )
        scheduleFarAudioCheck()
    }

    internal fun scheduleFarAudioCheck() {
        farAudioJob?.cancel()
        // No remaining time means there is nothing to watch, so no job is started.
        val wait = farAudioWatcher.remainingMs() ?: return
        farAudioJob = scope.launch {
            while (true) {
                kotlinx.coroutines.delay(wait)
                // When the watcher is due, the far audio has stopped for too long and the call
                // ends as failed.
                if (farAudioWatcher.expired()) {
                    farAudioWatching = false
                    val state = farAudioState
                    _ui.update { it.copy(phase = CallPhase.Ended(EndKind.FAILED, CaptureWords.farStopped, false)) }
                    finish(_ui.value.phase as CallPhase.Ended, true, "far-media", CaptureWords.farStopped)
                    note(
                        "far-media-stopped alwaysPublished=${state.alwaysPublished} present=${state.present} " +
                            "audio=${state.audio} reconnecting=${state.reconnecting}"
                    )
                    return@launch
                }
            }
        }
    }

    /** Ends the session on a terminal state from the far end. */
    private fun finishRemote(e: CallEvent) {
        val fix = e.fix != null
        val kind = when (e.state) {
            "busy" -> EndKind.BUSY
            "no_answer" -> EndKind.NO_ANSWER
            "cancelled" -> EndKind.CANCELLED_THERE
            "offline" -> EndKind.UNCONFIRMED
            // Ended after a live or a local answer is a hang-up there; before that it is a
            // decline (CALLER) or a cancel (CALLEE).
            "ended" -> if (wasLive || answeredHere) EndKind.HUNG_UP_THERE else if (role == Role.CALLER) EndKind.DECLINED_THERE else EndKind.CANCELLED_THERE
            else -> EndKind.FAILED
        }
        // A caller whose peer cannot record ends with the recording failure text, whatever the end
        // kind was.
        if (role == Role.CALLER && (e.cannotRecord == true ||
                (e.state == "failed" && (NotReady.of(e.reason) != null || e.reason == "peer_agreement_unconfirmed")))
        ) {
            note("the other phone cannot record reason=${e.reason}")
            finish(Ended(EndKind.FAILED, CaptureWords.callerOnCalleeFailure(peer.name), false), false, null, CaptureWords.callerOnCalleeFailure(peer.name))
            return
        }
        // A call never answered, or answered with the conversation open, ends with its own end
        // kind and text; an answered call that never opened here gets the connect failure message.
        if ((!answered && e.answered != true) || conversationOpen) {
            if (role == Role.CALLEE) {
                val text = if (kind == EndKind.NO_ANSWER) "Missed call from ${peer.name}" else "Call ended."
                finish(Ended(kind, text, false), false, null, null)
            } else {
                val text = e.text.ifBlank { "Call ended." }
                finish(Ended(kind, text, fix), false, null, null)
            }
        } else {
            // Answered, but the conversation never opened here.
            val msg = "The call couldn't connect, so it has ended. Please try again."
            finish(Ended(kind, msg, fix), false, null, msg)
        }
    }

    /** The user hangs up, declines or cancels; ends the call with the matching end kind. */
    fun hangUp() {
        if (done) return
        val kind = when {
            role == Role.CALLEE && !answeredHere -> EndKind.DECLINED_HERE
            wasLive || answeredHere -> EndKind.HUNG_UP_HERE
            else -> EndKind.CANCELLED_HERE
        }
        val id = callId
        // Without a call id the switchboard does not know the call yet, so nothing remote is ended
        // here.
        if (id == null) {
            // The dial is still in flight; it ends the call itself when it returns.
            cancelWhileDialing = true
            // While the dial is running, it sees the cancel flag and ends the call when it
            // returns; only a dial that already stopped is ended here.
            if (dialJob?.isActive == true) return
            finish(Ended(kind, "Call ended.", false), false, null, null)
            return
        }
        // With a call id the end is sent to the far side as well.
        finish(Ended(kind, "Call ended.", false), true, null, null)
    }

    /** The ring could not be shown; ends the call as failed and notes why. */
    fun couldNotRing(callId: String, reason: String) {
        if (done) return
        this.callId = callId
        openCallTrace(callId)
        ringRefusal = reason
        note("ring not shown reason=$reason")
        finish(Ended(EndKind.FAILED, "Call ended.", true), false, null, null)
    }

    /** The ring expired unanswered. */
    fun ringTimedOut() {
        finish(Ended(EndKind.NO_ANSWER, "Missed call from ${peer.name}", false), false, null, null)
    }

    /** Mirrors telecom's speaker route into the screen state. */
    fun onTelecomSpeaker(speaker: Boolean) {
        _ui.update { it.copy(speaker = speaker) }
    }

    /** A mute chosen before telecom reported its own mute state. */
    fun muteRequested(muted: Boolean) {
        // After telecom has reported once, its own reports rule and early requests are ignored.
        if (done || telecomMuteHeard) return
        pendingMute = muted
        noteMuteAction(muted, "pending-before-session")
        setMutedState(muted, "pending-before-session")
    }

    /** Telecom's mute state; a pending choice made before telecom's first report wins once. */
    fun onTelecomMute(muted: Boolean) {
        if (done) return
        val heardBefore = telecomMuteHeard
        telecomMuteHeard = true
        // The pending choice counts only on telecom's first report; later reports are taken as
        // they come.
        val authoritative = pendingMute?.takeUnless { heardBefore }
        pendingMute = null
        noteMuteAction(muted, "telecom")
        // When the pending choice differs, the screen's mute is left as chosen and telecom is
        // asked to follow; the next report then settles it.
        if (authoritative != null && authoritative != muted) {
            note("mute-reapplied muted=$authoritative telecomSaid=$muted")
            reapplyMute(authoritative)
            return
        }
        setMutedState(muted, source = "telecom")
    }

    /** Telecom put the call on hold or took it off. */
    fun onTelecomHold(held: Boolean) {
        if (done) return
        if (held != this.held) note(if (held) "microphone-held source=hold" else "microphone-resumed source=hold")
        this.held = held
        if (held) resumeFailed = false
        _ui.update { it.copy(held = held) }
        if (held) {
            // The media is held before the hold is entered so nothing leaks out while the state
            // changes.
            media.setHeld(true)
            applyMic()
            applyHold("telecom")
        } else {
            applyMic()
            // The media is released from hold only after the held state has been left and capture
            // told, so audio is not resumed while still marked held.
            applyHold("telecom") { media.setHeld(false) }
        }
    }

    /** Adds a resume step to the call trace. */
    fun traceResume(what: String) = note(what)

    /** Shows or hides the resume prompt on the screen. */
    fun resumeAsking(on: Boolean) {
        if (!done) _ui.update { it.copy(resumeAsking = on) }
    }

    /**
     * The peer's hold word ("held"/"active") for its session [sid]. Until the peer has
     * said "active", a "held" within three seconds of its join or of the answer is
     * ignored. Only the current peer session moves the hold, and only when the room
     * does not report the other word.
     */
    internal fun onPeerHoldWord(sid: String?, value: String?) {
        if (done || sid == null) return
        val (current, wordRoom) = media.peerWord()
        val history = peerHistory.getOrPut(sid) { PeerHistory(clock.elapsedMs()) }
        when (value) {
            "held", "active" -> {
                val held: Boolean
                if (value == "active") {
                    if (history.joinHeldSinceMs != null && !peerHeld) note("peer-hold-grace-over reason=active")
                    history.saidActive = true
                    history.joinHeldSinceMs = null
                    held = false
                } else {
                    if (!history.saidActive) {
                        val now = clock.elapsedMs()
                        val joinHeldSince = history.joinHeldSinceMs
                        val answeredAt = answeredAtElapsedMs
                        val inGrace = if (joinHeldSince != null) {
                            // Once grace has started, it lasts three seconds from the first
                            // ignored held word, however late that word came.
                            now - joinHeldSince < 3000L
                        } else {
                            // With no grace started yet, the three seconds run from the later of
                            // the answer and this session's first word, so a session seen at 10000
                            // ms after an answer at 8000 ms stays in grace until 13000 ms. Before
                            // any answer, every held word is in grace.
                            answeredAt == null || now - maxOf(answeredAt, history.seenAtMs) < 3000L
                        }
                        if (inGrace) {
                            if (joinHeldSince == null) {
                                history.joinHeldSinceMs = now
                                note("peer-hold-grace-start")
                            }
                            // An ignored held word changes nothing but the grace start, so a later
                            // active still clears it cleanly.
                            return
                        }
                        if (sid == current && !peerHeld) {
                            note("peer-hold-grace-over reason=${if (joinHeldSince != null) "held" else "late"}")
                        }
                    }
                    held = true
                }
                // Words from an earlier peer session still update its history but never move the
                // hold.
                if (sid == current) {
                    when {
                        // When the room already reports the opposite hold word, the peer's word is
                        // only noted and the hold stays as it is.
                        wordRoom != value &&
                            (wordRoom == "held" || wordRoom == "active") ->
                            note(
                                "peer-hold-passed word=" + value +
                                    " room=" + wordRoom
                            )

                        else -> setPeerHold(held)
                    }
                }
            }
        }
    }

    /** Applies or clears the peer's hold. */
    private fun setPeerHold(on: Boolean) {
        // Repeated words for the same hold state do nothing.
        if (on == peerHeld) return
        peerHeld = on
        // Any hold change clears the peer's absence timing.
        peerGoneSinceMs = null
        if (on) {
            media.setPeerHeld(true)
            applyHold("peer")
        } else {
            applyHold("peer") { media.setPeerHeld(false) }
        }
    }

    /** The capture layer's resume result; a failure while suspended is dropped. */
    internal fun onResumeStateChanged(failed: Boolean, line: String?) {
        if (done) return
        // A failure while suspended is expected and would wrongly show the resume error on the
        // hold screen.
        if (failed && suspended) {
            note("resume-failure-dropped while=" + if (held) "hold" else "peer-hold")
            return
        }
        if (failed) sawHearingFailure = true
        if (line != null) note(line, false)
        // The hold screen is refreshed only when the failure flag flips, not on every report.
        if (failed != resumeFailed) {
            resumeFailed = failed
            refreshHoldScreen()
        }
    }

    /**
     * Enters or leaves the held state to match [suspended], runs [afterGap], then
     * updates capture, the far audio watcher, the hold screen and the peer.
     */
    private fun applyHold(reason: String, afterGap: () -> Unit = {}) {
        if (done) return
        // Seconds since the call start, for the trace only.
        val seconds = (clock.elapsedMs() - startElapsedMs) / 1000.0
        if (suspended) {
            if (!inHold) {
                inHold = true
                holdCause = reason
                holdSinceMs = clock.elapsedMs()
                peerGoneSinceMs = null
                // The recording is told about holds only when no startup capture is present; the
                // startup capture gets the state through control below.
                if (startup == null) handle?.hold(true, reason)
                note("call-held reason=$reason seconds=$seconds")
                startHoldWatch()
            }
        } else if (inHold) {
            inHold = false
            if (startup == null) handle?.hold(false, holdCause ?: "hold")
            // A fresh epoch per ended hold lets the peer tell two holds apart even when the held
            // flag reads the same.
            holdEpoch = UUID.randomUUID().toString()
            resumeFailed = false
            holdJob?.cancel()
            holdJob = null
            peerGoneSinceMs = null
            note("call-resumed reason=$reason seconds=$seconds")
        }
        // Capture is told held when either a hold is in force or telecom holds the call, so a peer
        // hold alone also pauses it.
        startup?.control(muted, inHold || held, clock.elapsedMs(), holdCause ?: "hold")
        afterGap()
        // While held, the far side's silence is expected and counts as audio.
        farAudioWatcher.update(
            farAudioState.present,
            inHold || farAudioState.audio,
            farAudioState.reconnecting,
            farAudioState.alwaysPublished
        )
        // The check is re-armed so that the changed audio flag takes effect at once.
        if (farAudioWatching) scheduleFarAudioCheck()
        refreshHoldScreen()
        // Announce only changes, and not the initial unheld state.
        val told = held to holdEpoch
        // The first announcement is skipped when the state is still unheld with no epoch; after
        // any announcement, every change of held or epoch is sent, so a resume that ends a hold is
        // always told.
        if (told != holdTold && (told != (false to "") || holdTold != null)) {
            holdTold = told
            media.announceHold(held, holdEpoch)
        }
    }

    private var micOpened = false
    private var gapStartedMs: Long? = null
    private var callCloseNoted = false
    private var clockMapping: ClockMapping? = null
    private var lastObservation: CallObservation? = null
    private val consentReadLock = Mutex()
    private val ownStops = OwnStops(null)
    private var holdScreen = HoldScreen.NONE

    /**
     * The screen's near-end hold state. Resume failure overrides a remaining hold.
     */
    private fun refreshHoldScreen() = setHoldScreen(when {
        resumeFailed -> HoldScreen.RESUME_FAILED
        inHold && peerHeld && !held -> HoldScreen.PEER_HOLD
        inHold -> HoldScreen.ON_HOLD
        else -> HoldScreen.NONE
    })

    private fun setHoldScreen(screen: HoldScreen) {
        holdScreen = screen
        _ui.update { current ->
            val live = current.phase as? CallPhase.Live ?: return@update current
            if (live.hold == screen) current else current.copy(phase = live.copy(hold = screen))
        }
    }

    /**
     * Checks the hold once a second: fails it when a held peer's audio stays gone for 10 s
     * or when the hold reaches one hour.
     */
    private fun startHoldWatch() {
        // Only one watcher runs at a time; restarting a hold replaces the previous loop rather
        // than adding a second one.
        holdJob?.cancel()
        holdJob = scope.launch {
            if (done || !inHold) return@launch
            // The first check waits a full second, so a hold shorter than that is never ticked or
            // failed.
            delay(1_000L)
            while (!done && inHold) {
                val now = clock.elapsedMs()
                if (peerHeld && (!farAudioState.present || farAudioState.reconnecting)) {
                    // The first tick that finds the held peer's audio missing or reconnecting
                    // starts the 10 s count; any tick with audio back resets it to null.
                    val since = peerGoneSinceMs ?: now.also { peerGoneSinceMs = it }
                    if (now - since >= 10_000L) { failHold("held-peer-gone"); return@launch }
                } else {
                    peerGoneSinceMs = null
                }
                // The one-hour ceiling counts from holdSinceMs, so it applies even while the
                // peer's audio is present.
                if (now - holdSinceMs >= 3_600_000L) { failHold("hold-ceiling"); return@launch }
                note("call-hold-tick local=$held peer=$peerHeld")
                // Re-checked before sleeping so a hold that ended during this tick stops the loop
                // without another delay.
                if (done || !inHold) return@launch
                delay(1_000L)
            }
        }
    }

    private fun failHold(reason: String) {
        if (done) return
        note("call-hold-failed reason=$reason")
        sawHearingFailure = true
        finish(CallPhase.Ended(EndKind.MEDIA_FAILED, if (reason == "hold-ceiling") "Hold ended" else "Audio unavailable", true), true)
    }

    /** Sets the mute state and applies it to the microphone. */
    private fun setMutedState(value: Boolean, source: String) {
        if (value != muted) note(if (value) "muted source=$source" else "unmuted source=$source")
        muted = value
        _ui.update { it.copy(muted = value) }
        applyMic()
    }

    /** Traces a CallKit mute action. */
    private fun noteMuteAction(value: Boolean, source: String) =
        note("callkit-mute-action muted=$value mutedBefore=$muted source=$source mic=${if (micOpened) "open" else "not-open"} phase=${_ui.value.phase::class.simpleName}")

    /** Opens the microphone, noting the first opening. */
    private fun openMic() {
        if (!micOpened) note("microphone-open muted=$muted held=$held")
        micOpened = true; media.openMic()
    }

    /** Pushes mute and hold to the capture and the media, and tracks microphone gaps. */
    private fun applyMic() {
        val startup = startup
        // While the answer capture is in progress it takes the mute and hold state itself; only
        // after that does the recording handle get paused, and then for mute or local hold only.
        if (startup != null) startup.control(muted, inHold || held, clock.elapsedMs(), holdCause ?: "hold") else handle?.micPaused(muted || held)
        media.setMuted(muted)
        val gap = muted || held
        if (gap && gapStartedMs == null) { gapStartedMs = clock.elapsedMs(); note("microphone-gap-start source=${if (muted) "mute" else "hold"}") }
        else if (!gap) gapStartedMs?.let { start -> gapStartedMs = null; note("microphone-gap-end fromMs=${start - (trace.firstOrNull()?.first ?: start)}") }
    }

    /** Keeps the last observation and adds its server time, if any, to the clock mapping. */
    private fun rememberObservation(observation: CallObservation?) {
        if (observation == null) return
        val last = lastObservation
        // An observation without server time only refreshes the agreement id on the previous one,
        // so the last known server timing is kept.
        lastObservation = if (observation.serverNowSeconds == null && last != null) {
            last.copy(myAgreementId = observation.myAgreementId)
        } else {
            observation
        }
        val serverNow = observation.serverNowSeconds ?: return
        // Times are converted to seconds since call start; for example sent 12_500 ms with start
        // 10_000 ms gives 2.5 s.
        val sent = (observation.sentElapsedMs - startElapsedMs) / 1000.0
        val received = (observation.receivedElapsedMs - startElapsedMs) / 1000.0
        clockMapping = ClockMapping.adding(ClockMapping.sample(sent, received, serverNow), clockMapping)
    }

    /**
     * Clamped so events stamped before call start map to second 0 rather than a negative time.
     */
    private fun callSecondsOf(elapsedMs: Long): Double = maxOf(0.0, (elapsedMs - startElapsedMs) / 1000.0)

    /** Places a Stop when this person's refreshed decision calls for one. */
    private fun placeDecision(read: ConsentFlow.Read) {
        if (done || !read.decisionRefreshed) return
        val call = callSecondsOf(clock.elapsedMs())
        val placement = ownStops.decisionRead(
            read.personDecision,
            read.stoppedElsewhere,
            read.askedElapsedMs?.let(::callSecondsOf) ?: call,
            clockMapping,
            call,
        )
        placement?.let { stopRecording(it) }
    }

    private fun placePair(read: ConsentFlow.Read) {
        val reply = read.reply
        if (reply == null || done) return
        val now = callSecondsOf(clock.elapsedMs())
        // Without an observation, the reply is treated as sent now.
        val sent = read.observation?.let { callSecondsOf(it.sentElapsedMs) } ?: now
        val placement = ownStops.pairRead(
            reply.mine,
            CutoffView.fromTree(reply.cutoff?.get("mine")),
            read.excluded,
            sent,
            clockMapping,
            now,
        )
        placement?.let { stopRecording(it) }
    }

    private fun mayRecord(read: ConsentFlow.Read): Boolean = read.consent.bothAgreed

    /** Reads consent every 5 s until the call is done. */
    private suspend fun watchConsent() {
        var phase = 0L
        while (!done) {
            delay(5_000L)
            phase += 5_000L
            if (done) return
            // The lock keeps reads from overlapping, so two reads cannot place Stops or update far
            // consent at once.
            consentReadLock.withLock {
                // Since phase is reset to 0 and then always advances by 5 s first, this condition
                // is always true and every tick polls.
                if (phase >= 5_000L || handle != null) { phase = 0L; pollOnce() }
            }
        }
    }

    private suspend fun pollOnce() {
        if (done) return
        val id = callId ?: return
        // Cancellation is rethrown so stopping the scope still ends the loop; other failures are
        // noted and the tick carries on with a null read.
        val read = try { consentRead(id) } catch (c: CancellationException) { throw c } catch (e: Exception) { note("consent read failed ${e.javaClass.simpleName}: ${e.message}"); null }
        read?.let(::placeDecision)
        // Checked before any state is updated, but the call is ended only after this tick's Stops
        // and observations are applied.
        val destinationMoved = read != null && !done && !sameDestination(read.destination)
        rememberObservation(read?.observation)
        _ui.update { it.copy(farConsent = read?.reply?.theirs) }
        val reply = read?.reply != null
        // Before recording starts every read updates far consent; afterwards only reads carrying a
        // reply do, and never once consent has ended.
        if (read != null && (reply || handle == null) && !consentEnded) far = read.far
        if (handle != null && !stoppedHere && reply && consentEnded) read!!.observation?.let { handle?.observe(it) }
        if (handle != null && !stoppedHere && reply && !consentEnded) {
            read!!.observation?.let { handle?.observe(it) }
            takeFarAnswer(read)
            if (!read.consent.bothAgreed) {
                if (!read.mineAgreed && !callCloseNoted) { callCloseNoted = true; note("this person's agreement closed for this call elsewhere: adopted, no Stop placed") }
                // Recording closes for consent only if the far voice had already been kept and the
                // far agreement is no longer Given.
                if (farKept && read.far !is FarConsent.Given) closeForConsent("the far agreement is no longer in force", placed = read.answer != null)
            }
            else if (!destinationMoved) {
                // The wall time is derived from the start wall clock plus elapsed time, so it is
                // unaffected by wall-clock changes during the call.
                val farVoiceCurrent = handle?.farConsent(true, startWallMs + (clock.elapsedMs() - startElapsedMs), read.consent) == true
                if (farVoiceCurrent && !farKept) note("the other person's agreement is standing: their voice is kept from now")
                farKept = farVoiceCurrent
            }
        }
        read?.let(::placePair)
        if (destinationMoved) {
            endForDestination()
            return
        }
        refreshRecordingScreen()
    }

    private val stopLock = Any()

    /**
     * True once the far-side recording ended mid-call. Sticky for the rest
     * of the call: a later YES from the far side does not reopen anything.
     */
    private var consentEnded = false

    /**
     * The latest far-consent answer that read as given while far recording
     * was still open. A withdrawal without its own cutoff is settled
     * against it.
     */
    private var farLastYes: FarAnswer? = null

    /**
     * A withdrawal is being kept open without a readable cutoff; cleared
     * once the far side's agreement is renewed.
     */
    private var farKept = false

    /** The last far-consent answer read; each new answer's trace is compared against it. */
    private var farAnswer: FarAnswer? = null

    /** The archive prepared for this call, if any. */
    private var preparedDestination: String? = null

    /** The first destination this call records into. */
    private var openedDestination: String? = null

    /**
     * A null stream never counts as a change. If preparation finished without an archive, any
     * stream counts as a different destination. Otherwise the first non-null stream is latched,
     * and every later one must equal it.
     */
    private fun sameDestination(stream: String?): Boolean {
        if (stream == null) return true
        if (destinationPrepared && preparedDestination == null) return false
        // The first stream seen is stored and accepted. Each later stream is only compared against
        // it.
        openedDestination.let {
            if (it == null) openedDestination = stream else return it == stream
        }
        return true
    }

    /**
     * The destination changed mid-call. Ending capture now keeps the new
     * archive from receiving audio of this call.
     */
    private fun endForDestination() {
        // Once the call is done, a destination change neither logs nor hangs up a second time.
        if (done) return
        note("the archive this call records for changed: capture and media end")
        refreshRecordingScreen()
        hangUp()
    }

    private fun closeForConsent(why: String, placed: Boolean) {
        consentEnded = true
        note("far recording closed: $why")
        // A placed stop already went out with the placement; otherwise the
        // stop must still reach the recording.
        if (!placed) handle?.observe(farStopObservation(CutoffView(at = 0.0, seconds = 0.0)))
    }

    /**
     * An observation carrying the far side's cutoff as read, tagged with the
     * agreement id of the last observation seen.
     */
    private fun farStopObservation(c: CutoffView): CallObservation = CallObservation(
        0L, 0L, null,
        FarStop(
            at = c.at, seconds = c.seconds, receivedAt = c.receivedAt,
            serverAt = c.serverAt, uncertainty = c.uncertainty,
        ),
        lastObservation?.myAgreementId,
    )

    /**
     * Observes a far-side consent read. While far recording is open, a
     * restriction that differs from the cutoff just read is passed to the
     * recording. A given answer is remembered as the latest YES unless the
     * far recording already ended.
     */
    private fun takeFarAnswer(read: ConsentFlow.Read) {
        val answer = read.answer ?: return
        // The previous answer is captured before it is overwritten, because the trace is a diff
        // against it.
        val before = farAnswer
        farAnswer = answer
        if (!done) answer.traceDetails(before)?.let { noteFarConsent(it) }
        val h = handle
        // Restrictions go to the recording only while it is live. That excludes a stop made on
        // this phone and a far recording already closed for consent.
        if (h != null && !stoppedHere && !consentEnded) {
            val o = read.observation
            val farStop = o?.farStop
            val authoritative = farStop?.let {
                CutoffView(
                    at = it.at, seconds = it.seconds, receivedAt = it.receivedAt,
                    serverAt = it.serverAt, uncertainty = it.uncertainty,
                )
            }
            val restriction = FarConsent.restriction(answer, authoritative, farLastYes)
            // A restriction is acted on only when a cutoff was actually read, or when a withdrawal
            // is being kept open without one.
            if (restriction != null && (authoritative != null || farKept)) {
                // When the restriction equals the cutoff just read, that cutoff already reached
                // the recording with its observation, so it is not sent again.
                if (restriction != authoritative) h.observe(farStopObservation(restriction))
                val state = FarConsent.of(answer, answer.receivedAtMs)
                if (state is FarConsent.Given && farKept) {
                    // A renewed agreement ends the kept withdrawal.
                    farKept = false
                    note(
                        "far recording closed: " +
                            "their agreement was renewed after a withdrawal this phone did not see"
                    )
                }
            }
        }
        // After the far recording has ended, a later YES is not remembered. Otherwise a future
        // withdrawal could be settled against it.
        if (!consentEnded) {
            val state = FarConsent.of(answer, answer.receivedAtMs)
            if (state is FarConsent.Given) farLastYes = answer
        }
    }

    /** The trace as one log line, in stable key order. */
    private fun noteFarConsent(fields: Map<String, String>) {
        // Keys are sorted so the same trace always produces the same line.
        note("far-consent-confirmed " + fields.entries.sortedBy { it.key }.joinToString(" ") { "${it.key}=${it.value}" })
    }

    /** Whether the recorder has ever reported a direction writing or open. Sticky. */
    @Volatile
    private var startupHadWriting = false

    /** Decides whether the screen shows the recorder as still writing, and until when. */
    private val writingHold = QuietWritingHold()
    internal var holdRelease: Pair<Long, Job>? = null

    /**
     * Refreshes the recording screen from the current state and, once the
     * call is over, presents the end.
     */
    internal fun refreshRecordingScreen() {
        // The volatile field is read once, so every branch below sees the same health.
        val recorderHealth = this.recorderHealth
        if (recorderHealth?.writing?.isNotEmpty() == true || recorderHealth?.open?.isNotEmpty() == true) {
            startupHadWriting = true
        }
        val screen = when {
            // The order of branches sets priority. A stop made here outranks a recorder failure,
            // and a failure outranks the end-of-call states.
            stoppedHere -> if (stopUnsaved) {
                if (stopLost) RecordingScreen.STOP_NOT_KEPT else RecordingScreen.STOPPED_UNSAVED
            } else {
                RecordingScreen.STOPPED_BY_YOU
            }
            recorderHealth != null -> when {
                recorderHealth.me == DirectionHealth.FAILED || recorderHealth.them == DirectionHealth.FAILED ->
                    RecordingScreen.FAILED
                // During startup the screen stays hidden until the conversation opens or the
                // recorder has written something.
                startup != null && !conversationOpen && !done && !startupHadWriting -> RecordingScreen.HIDDEN
                done -> if (consentEnded) RecordingScreen.ENDED_BY_CONSENT else RecordingScreen.ENDED_WITH_CALL
                recorderHealth.me == DirectionHealth.KEEPING && recorderHealth.them == DirectionHealth.KEEPING ->
                    RecordingScreen.RECORDING
                recorderHealth.me == DirectionHealth.KEEPING -> RecordingScreen.YOUR_VOICE_ONLY
                recorderHealth.them == DirectionHealth.KEEPING -> RecordingScreen.OTHER_VOICE_ONLY
                consentEnded -> RecordingScreen.ENDED_BY_CONSENT
                else -> RecordingScreen.NOT_RECORDING
            }
            // With no health report yet, startup keeps the screen hidden unless recording has
            // already failed.
            startup != null && !recordingFailed -> RecordingScreen.HIDDEN
            else -> screenOf(far, false, !recordingFailed, consentEnded)
        }
        if (screen != _ui.value.recording) note("recording screen $screen")
        // This is sticky, so the end-of-call trouble flag remembers a failure that later cleared.
        if (screen == RecordingScreen.FAILED) sawRecordingFailure = true
        // Passing null health once the call is done or stopped here lets the writing hold lapse
        // instead of extending.
        val update = writingHold.update(if (done || stoppedHere) null else recorderHealth, clock.elapsedMs())
        scheduleHoldRelease()
        _ui.update { ui ->
            val ended = ui.phase as? CallPhase.Ended
            ui.copy(
                recording = screen,
                mayBeWriting = update,
                troubled = if (ended != null) {
                    callTroubled(ended, sawHearingFailure, sawRecordingFailure || screen.offersSupport)
                } else {
                    false
                },
            )
        }
        // The end is presented on every refresh after the call is done, not just the first.
        if (done) {
            try {
                onEndPresentation(this)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the surrounding coroutine still cancels. Other
                // failures are only logged, leaving the state already published.
                throw e
            } catch (e: Exception) {
                note("end presentation threw ${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    /** Keeps one job that refreshes the screen when the writing hold lapses. */
    private fun scheduleHoldRelease() {
        val at = writingHold.releasesAt()
        synchronized(this) {
            // If the release time is unchanged, the pending job is kept rather than relaunched.
            if (holdRelease?.first == at) return
            holdRelease?.second?.cancel()
            // Any earlier job is cancelled first, so at most one release job exists. Once the call
            // is done, none is scheduled.
            holdRelease = if (at != null && !done) {
                at to scope.launch {
                    // If the release time has already passed, the delay is not positive and the
                    // refresh runs at once.
                    releaseHold(at)
                }
            } else {
                null
            }
        }
    }

    val recordingHasEnded: Boolean
        get() = done || stoppedHere || consentEnded

    fun stopRecording(atEpochMs: Long = clock.wallMs(), atElapsedMs: Long = clock.elapsedMs()) {
        // A tap after the call is done, or after a stop made here, does nothing.
        if (!done && !stoppedHere) makeStop(atEpochMs, atElapsedMs, null)
    }

    private fun stopRecording(elsewhere: ElsewhereStop.Placement) {
        // A stop placed elsewhere is checked only against the call being done, not against an
        // earlier local stop.
        if (done) return
        makeStop(clock.wallMs(), clock.elapsedMs(), elsewhere)
    }

    private fun makeStop(tapEpochMs: Long, tapElapsedMs: Long, elsewhere: ElsewhereStop.Placement?) {
        // Stops from a tap and from elsewhere are serialized, so only one is built at a time.
        synchronized(stopLock) {
            makeStopLocked(tapEpochMs, tapElapsedMs, elsewhere)
        }
    }

    /** True while the stop is not yet saved on the phone. */
    @Volatile
    var stopUnsaved: Boolean = false
        internal set

    /** Once set, the stop is treated as lost: no more retries or late saves. */
    var stopLost: Boolean = false
        private set

    /** True once the consent withdrawal has been written on the phone. */
    @Volatile
    var withdrawalSaved: Boolean = false
        internal set

    private var retryJob: Job? = null

    private var announceJob: Job? = null

    // Records a stop at the tap (or at the moment placed elsewhere), cuts the
    // recording there, and, on the first stop here, withdraws consent.
    private fun makeStopLocked(
        tapEpochMs: Long,
        tapElapsedMs: Long,
        elsewhere: ElsewhereStop.Placement?,
    ) {
        // A stop ends the startup capture the same way hanging up here does.
        startup?.seal(EndReason.HUNG_UP_HERE)
        var tapEpochMs = tapEpochMs
        var tapElapsedMs = tapElapsedMs
        val wasHere = stoppedHere
        val hereSeconds = callSecondsOf(tapElapsedMs)
        val instant = ElsewhereStop.Instant(
            hereSeconds,
            elsewhere?.seconds,
            ownStops.until,
            startWallMs / 1000.0,
        )
        // After a stop made here, one at or past the current cut cuts nothing new.
        if (wasHere && instant.seconds >= (ownStops.until ?: Double.POSITIVE_INFINITY)) return
        // A stop placed elsewhere before this moment moves the tap back to it.
        val mapped = elsewhere != null && instant.seconds < hereSeconds
        val mappedSeconds: Double? = if (mapped) instant.seconds else null
        if (mappedSeconds != null) {
            // Both clocks shift by the same offset from the call start; for example 12.3456 s
            // rounds to 12346 ms added to each start.
            tapElapsedMs = startElapsedMs + Math.round(mappedSeconds * 1000.0)
            tapEpochMs = startWallMs + Math.round(mappedSeconds * 1000.0)
        }
        val untilSeconds = instant.seconds

        // The relayed server time of the elsewhere stop is used when it places this
        // exact cut; otherwise our own clock mapping, if any.
        val relay = elsewhere?.takeIf { it.seconds == untilSeconds }?.relay
        val serverCutAt = if (relay != null) relay.first else clockMapping?.serverTime(untilSeconds)
        val serverUncertainty = if (relay != null) relay.second else clockMapping?.uncertainty
        val agreementId = lastObservation?.myAgreementId

        val stopCutoffId = UUID.randomUUID().toString()
        val placement = StopPlacement(stopCutoffId, serverCutAt, serverUncertainty)
        ownStops.cut(
            untilSeconds,
            network.handsoff.phone.record.StopCutoff(
                callId.orEmpty(),
                peer.id,
                instant.wall,
                untilSeconds,
                serverCutAt,
                serverUncertainty,
                agreementId,
                stopCutoffId,
            ),
        )

        if (elsewhere != null) note(
            "stop-made-elsewhere untilSeconds=" + untilSeconds +
                " heardSeconds=" + elsewhere.heard +
                " mapped=" + elsewhere.mapped +
                " moved=" + wasHere +
                " serverAt=" + (clockMapping?.serverTime(untilSeconds)?.toString() ?: "none"),
        )

        // Only the cut moves here: stoppedHere, withdrawalSaved and stopUnsaved keep the values
        // from the first stop.
        if (wasHere) {
            // Move the cut to the earlier stop; consent was already withdrawn.
            val h = this.handle
            if (h != null) h.stopTappedHere(tapEpochMs, tapElapsedMs, placement)
            else recorder.stopWithoutRecording(
                callClock(),
                peer.id,
                tapEpochMs,
                tapElapsedMs,
                lastObservation,
                placement,
                ::stopStateChanged,
            )
            // This flush is not kept in announceJob, so a second stop never replaces or cancels
            // the first stop's announcement.
            scope.launch {
                try {
                    cutoffs.flush()
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (t: Exception) {
                    note("cutoff not delivered " + t::class.java.simpleName)
                }
            }
            return
        }

        // These flags flip before the recorder is told, so a stopStateChanged callback arriving
        // during the call sees this stop as pending rather than as an earlier one.
        stoppedHere = true
        cutoffState = StopState.PENDING
        withdrawalSaved = false
        stopUnsaved = true

        val h = this.handle
        if (h != null) h.stopTappedHere(tapEpochMs, tapElapsedMs, placement)
        else recorder.stopWithoutRecording(
            callClock(),
            peer.id,
            tapEpochMs,
            tapElapsedMs,
            lastObservation,
            placement,
            ::stopStateChanged,
        )
        note("stop tapped here")

        var consentFuture: Future<Boolean>? = null
        val gotConsentWritten = if (withdrawConsentStart != null) {
            try {
                // A null future counts as not written, the same as a thrown exception, so the stop
                // is left unsaved and retried.
                consentFuture = withdrawConsentStart!!()
                consentFuture != null
            } catch (t: Exception) {
                note("consent withdrawal failed " + t::class.java.simpleName)
                false
            }
        } else {
            try {
                withdrawConsent()
            } catch (t: Exception) {
                note("consent withdrawal failed " + t::class.java.simpleName)
                false
            }
        }
        // The stop counts as saved only once both the withdrawal and the cutoff are.
        withdrawalSaved = gotConsentWritten
        // The stop stays unsaved if either half is missing; a cutoff already reported SAVED by
        // stopStateChanged still needs the withdrawal.
        stopUnsaved = !gotConsentWritten || cutoffState != StopState.SAVED
        if (stopUnsaved) {
            note("stop not saved on the phone yet")
            keepSaving(callId) { onSavedLater() }
        }
        consentFuture?.let { watchWithdrawal(it) }
        refreshRecordingScreen()

        // The cutoff is flushed before the withdrawal is announced, and a failed flush still lets
        // the announcement go out.
        announceJob = scope.launch {
            try {
                cutoffs.flush()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (t: Exception) {
                note("cutoff not delivered " + t::class.java.simpleName)
            }
            try {
                announceWithdrawal(agreementId)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (t: Exception) {
                note("consent withdrawal not announced " + t::class.java.simpleName)
            }
        }
        if (stopUnsaved) startRetryJob()
    }

    /**
     * Every [SAVE_RETRY_MS], flush the cutoffs and check the save, until the stop
     * is saved, lost, or the call is done.
     */
    internal fun startRetryJob() {
        // At most one retry loop runs at a time; a later call while it is active does nothing.
        if (retryJob?.isActive == true) return
        retryJob = scope.launch {
            // The loop re-reads the volatile flags each pass, so onSavedLater or a lost stop ends
            // it after at most one more delay.
            while (stopUnsaved && !stopLost && !done) {
                delay(SAVE_RETRY_MS)
                try {
                    cutoffs.flush()
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (t: Exception) {
                    note("cutoff not delivered " + t::class.java.simpleName)
                }
                // The save check blocks, so it runs on the blocking dispatcher rather than on the
                // scope's own thread.
                val saved = withContext(blocking) { retrySavesNow() }
                if (saved) onSavedLater()
            }
        }
    }

    /** Waits for the withdrawal write's outcome on [Dispatchers.IO]. */
    private fun watchWithdrawal(write: Future<Boolean>) {
        scope.launch(Dispatchers.IO) { blocking { watchWithdrawalResult(write) } }
    }

    /** Marks the withdrawal saved; the stop is saved once its cutoff is too. */
    internal fun onSavedLater() {
        // Late saves after the stop is lost or already saved change nothing and leave the screen
        // as is.
        if (stopUnsaved && !stopLost) {
            withdrawalSaved = true
            // The withdrawal alone does not finish the stop; it stays unsaved until the cutoff
            // state is SAVED.
            stopUnsaved = cutoffState != StopState.SAVED
            if (!stopUnsaved) note("stop saved on the phone")
            refreshRecordingScreen()
        }
    }

    private var recorderEnded = false
    val closed = CompletableDeferred<Unit>()

    fun agreedToRecording() {}

    /**
     * Ends the call once: cancels every pending step, tears down ringback, recorder and media,
     * then tells the host, after speaking [speak] first when one is given.
     */
    internal fun finish(end: CallPhase.Ended, tellSwitchboard: Boolean = false, failedReason: String? = null, speak: String? = null) {
        if (done) return
        // Hearing trouble is frozen before done is set and before media closes, so the teardown
        // below cannot add failures to what this call records.
        sawHearingFailure = media.freezeHearingTrouble()
        done = true
        // Sealing the startup capture first gives the first answer the real end reason rather than
        // leaving it open.
        startup?.seal(end.kind.endReason)
        note("end ${end.kind}")
        try {
            val line = encoderLine()
            if (line != null) note(line)
        } catch (_: Exception) {
            // The encoder line is best-effort diagnostics.
        }
        val farAnswer = this.farAnswer
        if (farAnswer != null) {
            val fields = farAnswer.traceDetails(farAnswer, true)
            if (fields != null) noteFarConsent(fields)
        }
        farAudioJob?.cancel()
        watcher?.cancel()
        consentJob?.cancel()
        mediaJob?.cancel()
        dialJob?.cancel()
        crossedJob?.cancel()
        preparationJob?.cancel()
        admissionJob?.cancel()
        answerDeadlineJob?.cancel()
        answerJob?.cancel()
        // The handle is taken and cleared before any guarded step runs, so a later finish or a
        // reader of handle never sees a recording that is being ended.
        val handle = this.handle
        this.handle = null
        ringbackFinished = true
        guarded("ringback stop") { ringback.stop() }
        _ui.update { it.copy(phase = end) }
        guarded("recorder end") {
            // The recorder is ended here only when no startup capture exists; with one, sealing it
            // above is what closes the recording, so ending the handle too would close it twice.
            if (!recorderEnded && startup == null && handle != null) {
                handle.end(end.kind.endReason)
            }
            recorderEnded = true
        }
        refreshRecordingScreen()
        guarded("media close") { media.close() }
        closeCallTrace()
        tornDown = true
        guarded("end report") { onEndPresentation(this) }
        if (speak == null) {
            guarded("host end") { onEnded(end) }
        } else {
            scope.launch {
                try {
                    // A spoken line that hangs is cut off after ten seconds so the host still
                    // learns the call ended.
                    withTimeoutOrNull(SPOKEN_LINE_BOUND_MS) { announceSpeak(speak) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    note("spoken line threw ${e.javaClass.simpleName}")
                }
                guarded("host end") { onEnded(end) }
            }
        }
        // callId and announceJob are read now, on the caller's thread, so the launched report uses
        // the values current at the end.
        val callId = this.callId
        val announceJob = this.announceJob
        scope.launch {
            // Waiting for the announcement keeps the end report from reaching the switchboard
            // before the announcement it follows.
            announceJob?.join()
            finishTail(failedReason, callId, tellSwitchboard, announceJob, end)
        }
    }

    // Each teardown step is isolated so one throwing step cannot stop the later ones; only
    // cancellation escapes.
    private inline fun guarded(step: String, body: () -> Unit) {
        try {
            body()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            note("$step threw ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * Runs [op] on the [ANSWER_WAITS] schedule until the switchboard takes it.
     * A 404 or 409 means the call is already over there.
     */
    internal suspend fun retryAnswer(id: String, unlessDone: Boolean = false, op: suspend () -> Unit): Report {
        // With waits 0, 1000, 2000 and 4000 ms the call is tried four times over about seven
        // seconds.
        for (wait in ANSWER_WAITS) {
            if (wait > 0L) delay(wait)
            // When unlessDone is set, a call that ended during the wait is not answered.
            if (unlessDone && done) return Report.UNACKNOWLEDGED
            try {
                op()
                return Report.ACKNOWLEDGED
            } catch (e: CancellationException) {
                throw e
            } catch (e: SwitchboardError) {
                // Other switchboard errors fall through to the next wait; any other exception
                // escapes to the caller.
                if (e.status == 409 || e.status == 404) return Report.OVER
            }
        }
        return Report.UNACKNOWLEDGED
    }

    /** Retries [op] while the switchboard is unreachable, waiting one more second after each attempt. */
    @Throws(SwitchboardError::class)
    private suspend fun <T> retryNetwork(tries: Int, op: suspend (attempt: Int) -> T): T {
        var attempt = 1
        while (true) {
            try {
                return op(attempt)
            } catch (e: SwitchboardError) {
                // Only unreachable errors are retried; with tries = 3 the waits are one then two
                // seconds before the third error is thrown.
                if (!e.unreachable || attempt >= tries) throw e
                delay(attempt * 1000L)
                attempt++
            }
        }
    }

    /**
     * A snapshot of the far end as seen on one poll; each flag is read independently, so audio can
     * be true while reconnecting is also true.
     */
    internal data class FarAudioState(
        val present: Boolean,
        val audio: Boolean,
        val reconnecting: Boolean,
        val alwaysPublished: Boolean,
    )

    /**
     * Built per far end from its first sighting; saidActive and joinHeldSinceMs change on later
     * polls while seenAtMs stays fixed.
     */
    private class PeerHistory(
        val seenAtMs: Long,
        var saidActive: Boolean = false,
        // Poll time this far end first announced kept audio, or null
        // whenever it isn't announcing it.
        var joinHeldSinceMs: Long? = null,
    )

    /**
     * Outcome of one edge report-out.
     *
     *  - [ACKNOWLEDGED]: the relay wrote it down. Stop retrying; owe nothing.
     *  - [UNACKNOWLEDGED]: no conclusion — try again.
     *  - [OVER]: the relay has no such call — it already concluded, or never
     *    heard of it. There is nothing left to report.
     */
    internal enum class Report {
        ACKNOWLEDGED,
        OVER,
        UNACKNOWLEDGED,
    }

    companion object {
        private val RINGBACK_STATES = setOf("pushed", "calling", "ringing")
        val ANSWER_WAITS: LongArray = longArrayOf(0L, 1_000L, 2_000L, 4_000L)

        /** Between retries of the unsaved stop. */
        private const val SAVE_RETRY_MS = 2_000L
    }
}
