package network.handsoff.phone.calls

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import network.handsoff.phone.ProbeClock

class CallSession(
    private val role: Role,
    private val api: CallApi,
    private val media: MediaPort,
    private val scope: CoroutineScope,
    private val clock: ProbeClock,
    private val callingAgreement: suspend () -> Boolean,
    private val localCallingAgreement: () -> Boolean,
    private val agreementFailure: () -> String,
    private val authorizeIncoming: suspend (String) -> Boolean,
    private val admissionActive: () -> Boolean,
    private val onAgreementRefused: (String?) -> Unit,
    private val deferIncomingMedia: Boolean,
    peer: Person,
    initialUi: CallUi,
) {
    enum class Role { CALLER, CALLEE }

    @Volatile
    private var answerTapMs: Long? = null
    private var answeredHere = false
    var callId: String? = null
        private set
    private var crossedJoiner = false
    private var dialJob: Job? = null
    private var done = false
    private var fingerAnswerMs: Long? = null
    private var incomingMediaStarted = false
    private var liveBacked = false
    private var mediaFailure: String? = null
    private var mediaJob: Job? = null
    private var ringbackFinished = false
    private var ringbackOn = false
    private var startup: AnswerCapture? = null
    var peer: Person = peer
        private set
    private val _ui = MutableStateFlow(initialUi)
    private val trace = CopyOnWriteArrayList<Pair<Long, String>>()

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
                        statusText = if (attempt == 1) "Connecting..."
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
            _ui.update { it.copy(statusText = "Could not connect the call") }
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
}
