package network.handsoff.phone.calls

import java.util.UUID
import java.util.Locale
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import network.handsoff.phone.ProbeClock
import network.handsoff.phone.seams.RecordingHandle

class CallSession(
    private val role: Role,
    internal val api: CallApi,
    internal val media: MediaPort,
    internal val scope: CoroutineScope,
    internal val clock: ProbeClock,
    private val placementAgreement: suspend () -> Boolean,
    private val agreementFailure: () -> String,
    private val admissionActive: () -> Boolean,
    private val onAgreementRefused: (String?) -> Unit,
    private val blocking: CoroutineDispatcher,
    internal val preparationBoundMs: Long,
    private var peer: Person,
    private val ui: StateFlow<CallUi>,
) {
    private var awaitingReady = false
    var callId: String? = null
        private set
    private var cancelWhileDialing = false
    private var dialJob: Job? = null
    @Volatile
    private var dialTapMs: Long? = null
    internal var done = false
    internal var handle: RecordingHandle? = null
    private var preparedTicket: CallTicket? = null
    private var provisionalId: String? = null
    private var recordingFailed = false
    private var ringRefusal: String? = null
    private var sawRecordingFailure = false
    private var wasLive = false
    private val trace = CopyOnWriteArrayList<Pair<Long, String>>()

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
            ready.complete(obtainTicket() != null)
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
                withContext(blocking) { handle.bind(ticket.callId) }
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
}
