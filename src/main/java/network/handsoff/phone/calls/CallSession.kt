package network.handsoff.phone.calls

import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import network.handsoff.phone.ProbeClock
import network.handsoff.phone.TraceNotes
import network.handsoff.phone.TraceWriter
import network.handsoff.phone.seams.CallClock
import network.handsoff.phone.seams.CallRecorder
import network.handsoff.phone.seams.StopState

class CallSession(
    val role: Role,
    person: Person,
    private val me: Me,
    private val api: CallApi,
    private val media: MediaPort,
    private val ringback: Ringback,
    private val recorder: CallRecorder,
    private val send: (String, Map<String, Any?>) -> Unit,
    private val exchange: (String, String, Map<String, Any?>, Long) -> Unit,
    private val scope: CoroutineScope,
    private val clock: ProbeClock,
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
    private val muted: Boolean = false,
    private val onHangUp: (() -> Unit)? = null,
    /** Opens the per-call trace file for a call id; null keeps no trace. */
    private val openTrace: (callId: String) -> TraceWriter? = { null },
    /** Identity stamps written into the trace's first line. */
    private val traceIdentity: () -> Map<String, String> = { emptyMap() },
    private val supportIdSource: () -> String? = { null },
    /** Notes written right after the trace's first line. */
    private val startNotes: () -> List<String> = { emptyList() },
    private val announcer: Announcer = Announcer.None,
    private val scopeDispatcher: CoroutineDispatcher = Dispatchers.Unconfined,
    private val timeoutMs: Long = 5000,
    /** Where history observations are kept; empty keeps them inline. */
    private val historyContext: CoroutineContext = EmptyCoroutineContext,
    private val ioContext: CoroutineContext = EmptyCoroutineContext,
    private val autoAnswer: Boolean = true,
    private val audioContext: CoroutineContext = EmptyCoroutineContext,
    private val trustAgreement: Boolean = false,
    private val callerLabel: () -> String = { "" },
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
    val ui: StateFlow<CallUi>

    private val localSupportId: String

    private var done = false
    private var held = false

    @Volatile
    private var stopUnsaved = false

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

    private var peerHeld = false

    private var sawHearingFailure = false

    @Volatile
    private var stoppedHere = false

    @Volatile
    private var cutoffState: StopState? = null

    @Volatile
    private var withdrawalSaved = false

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
    private fun note(what: String, toTrace: Boolean = true) {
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

    val isOver: Boolean
        get() = done
}
