package network.handsoff.phone.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import network.handsoff.phone.ProbeClock

/**
 * One call, end to end: ring, answer, hang up.
 */
class CallSession(
    private val scope: CoroutineScope,
    private val media: MediaPort,
    private val clock: ProbeClock,
    private val admissionActive: () -> Boolean,
    private val neutralLineApproved: Boolean,
    private val keepAtAnswer: Boolean,
) {
    private val _ui = MutableStateFlow(CallUi())
    private val ui: StateFlow<CallUi> = _ui.asStateFlow()
    private var callId: String? = null
    private var peer = Person("someone", "someone")
    private var mediaJob: Job? = null
    private var answerPost: Job? = null
    private var answerJob: Job? = null
    private var admissionJob: Job? = null
    private var onLive: () -> Unit = {}
    private var done = false
    private var readySent = false
    private var answerChecking = false
    private var answeredHere = false
    private var incomingMediaStarted = false
    private var mediaFailure: String? = null
    private var startup: AnswerCapture? = null
    private var firstFarSoundAt: Long? = null
    /** The recorder refusal met at the answer; set before the call is finished. */
    @Volatile internal var answerRefusal: Unready? = null
    private var answerPrepared = false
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
        answerPost = scope.launch { retryAnswer(id) { announceAnswered(id) } }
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
            val posted = retryAnswer(id, true) { postReady(id) }
            note("ready sent")
            // Only an OVER report ends the call; an unacknowledged ready leaves it running.
            if (posted == Report.OVER && !done) {
                note("ready refused: the switchboard says this call is over; ending this attempt")
                finish(CallPhase.Ended(EndKind.FAILED, "Call ended.", false), false)
            }
        }
    }

    private suspend fun decideAtAnswer(id: String): Unready? = decide(id, true)

    private sealed interface Admit {
        object Opened : Admit
        object Over : Admit
        class Refused(val why: Unready) : Admit
        object RefusedOpening : Admit
    }

    private enum class Report { ACKNOWLEDGED, OVER, UNACKNOWLEDGED }

    /** Why the recorder or the far-audio path can't run yet, or null when both can. */
    private fun pathsNotReady(): Unready? {
        // The recorder check comes first, so its detail wins when both paths are not ready.
        val detail = media.captureNotReady() ?: media.farPathNotReady()
        if (detail != null) {
            // Every refusal from here is reported as a denied microphone.
            return Unready(NotReady.RECORDER_UNAVAILABLE, detail, microphoneDenied = true)
        }
        return null
    }
}
