package network.handsoff.phone.calls

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import network.handsoff.phone.ProbeClock

// This file holds one part of the CallSession class: the crossed-call readiness
// handling, the watchdogs that end an attempt when a signal is late, the room join,
// and the helpers that interpret call events. The members used here but declared
// in other parts are:
//
// val conversationOpen: Boolean
// fun note(s: String, z: Boolean = false)
// private fun startCallerPreparation()
// private fun maybeAdmitCaller()
// private fun markAnswered(by: String)
// private fun markLive(confirmed: Boolean, text: String)
// private fun openMic()
// fun finish(end: CallPhase.Ended, tellSwitchboard: Boolean, failedReason: String? = null, speak: String? = null)
// private suspend fun retryAnswer(id: String, unlessDone: Boolean, op: suspend () -> Unit): Report
class CallSession(
    private val role: Role,
    private val media: MediaPort,
    private val ringback: Ringback,
    private val scope: CoroutineScope,
    private val clock: ProbeClock,
) {
    /** Which side of the call this session is. */
    enum class Role { CALLER, CALLEE }

    private val _ui = MutableStateFlow(CallUi(contact = HandsOffContact("", ""), phase = CallPhase.Idle))
    private val roomJoined = CompletableDeferred<Unit>()

    /** Set once the call has ended, so a late event or error cannot undo it. */
    private var done = false
    // True while a crossed call waits for the other phone's recorder-backed ready.
    private var crossedWaiting = false
    // The switchboard confirmed the crossed call live (`live` by ready, confirmed).
    private var crossedLiveConfirmed = false
    private var crossedJob: Job? = null

    private var answeredHere = false
    private var awaitingReady = false
    private var firstFarSoundAt: Long? = null
    private var liveBacked = false
    private var liveText: String? = null
    private var mediaFailure: String? = null
    private var readySent = false
    private var recordingFailed = false
    private var toneOn = false
    private var toneWanted = false
    private var wasLive = false
    private var watcher: Job? = null

    /** How the switchboard answered a ready. */
    private enum class Report { ACKNOWLEDGED, OVER, UNACKNOWLEDGED }

    /**
     * Tells the switchboard this phone is ready on a crossed call, waiting up to
     * 15 seconds for the acknowledgement. Returns whether the call goes on.
     */
    private suspend fun postCrossedReady(id: String): Boolean {
        readySent = true
        // A timeout yields null, which is treated the same as an unacknowledged report.
        val report = withTimeoutOrNull(15_000) {
            retryAnswer(id, unlessDone = true) { crossedReadyOp(id) }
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
            delay(10_000)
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
            delay(15_000)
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
        media.setOnFirstFarSound { scope.launch { firstFarSound() } }
        media.setOnFarAudioState { delivered, audible, landed, confirmed ->
            scope.launch { farAudioState(delivered, audible, landed, confirmed) }
        }
        media.setOnPeerWord { word, message ->
            scope.launch { peerWord(word, message) }
        }
        media.setOnPeerLook { scope.launch { peerLook() } }
        media.setOnResumeState { state, text ->
            scope.launch { resumeState(state, text) }
        }
        try {
            media.connect(url, token)
            // Marks the room joined and clears an earlier room error.
            _ui.update { it.copy(inRoom = true, roomError = null) }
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
    private suspend fun firstFarSound() {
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
        watcher = scope.launch { watchCall(watchedIds = id, after = after) }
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
}
