package network.handsoff.phone.calls

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import network.handsoff.phone.seams.RecordingHandle

// This file shows one part of the class CallSession: the code that ends a call, the retry helpers,
// and the answer and admission types. Members declared elsewhere in the class that this part uses:
//   fun note(line: String, ...) with a defaulted second parameter
//   private fun closeCallTrace()
//   private fun noteFarConsent(fields: Map<String, String>)
//   fun refreshRecordingScreen()
//   suspend fun reportEnd(callId: String?, end: CallPhase.Ended, tellSwitchboard: Boolean, failedReason: String?)
internal class CallSession(
    var onEnded: (CallPhase.Ended) -> Unit,
    private val media: MediaPort,
    initialUi: CallUi,
    private val onEndPresentation: (CallSession) -> Unit = {},
    private val encoderLine: () -> String? = { null },
    // Optional line spoken after the call state clears, before the host learns it ended.
    private val spokenLine: suspend (String) -> Unit = {},
) {
    private val ringback: Ringback = ToneRingback()
    private val scope = CoroutineScope(Dispatchers.IO)

    var ringbackFinished: Boolean = false
    private var recorderEnded = false
    var handle: RecordingHandle? = null
    val closed = CompletableDeferred<Unit>()
    private var watcher: Job? = null
    var done = false
    private var mediaJob: Job? = null
    /** The startup capture claiming this session's first answer. */
    private var startup: AnswerCapture? = null
    private var dialJob: Job? = null
    private var preparationJob: Job? = null
    private var admissionJob: Job? = null
    private var answerDeadlineJob: Job? = null
    private var answerJob: Job? = null
    private var crossedJob: Job? = null
    private var consentJob: Job? = null
    private var announceJob: Job? = null
    private var farAudioJob: Job? = null
    private var callId: String? = null
    @Volatile private var tornDown = false
    private var sawHearingFailure = false
    private var farAnswer: FarAnswer? = null

    private val _ui = MutableStateFlow(initialUi)

    private enum class Report {
        ACKNOWLEDGED,
        OVER,
        UNACKNOWLEDGED,
    }

    private interface Admit {
        object Opened : Admit

        object Over : Admit

        class Refused(val why: Unready) : Admit

        object RefusedOpening : Admit
    }

    fun agreedToRecording() {}

    /**
     * Ends the call once: cancels every pending step, tears down ringback, recorder and media,
     * then tells the host, after speaking [speak] first when one is given.
     */
    private fun finish(end: CallPhase.Ended, tellSwitchboard: Boolean, failedReason: String?, speak: String?) {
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
        _ui.update { it.copy(phase = end, recording = false) }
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
                    withTimeoutOrNull(10_000L) { spokenLine(speak) }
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
            reportEnd(callId, end, tellSwitchboard, failedReason)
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
    private suspend fun retryAnswer(id: String, unlessDone: Boolean = false, op: suspend () -> Unit): Report {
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

    companion object {
        val ANSWER_WAITS: LongArray = longArrayOf(0L, 1_000L, 2_000L, 4_000L)
    }
}
