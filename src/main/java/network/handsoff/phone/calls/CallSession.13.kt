package network.handsoff.phone.calls

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import network.handsoff.phone.ProbeClock
import network.handsoff.phone.record.CutoffView
import network.handsoff.phone.record.ElsewhereStop
import network.handsoff.phone.seams.CallObservation
import network.handsoff.phone.seams.DirectionHealth
import network.handsoff.phone.seams.FarStop
import network.handsoff.phone.seams.RecordingHandle
import network.handsoff.phone.seams.RecordingHealth

internal class CallSession(
    private val scope: CoroutineScope,
    private val clock: ProbeClock,
    private val screenOf: (FarConsent?, Boolean, Boolean, Boolean) -> RecordingScreen,
    private val onEndPresentation: (CallSession) -> Unit,
) {
    private val _ui = MutableStateFlow(CallUi())

    private var startup: AnswerCapture? = null
    private val stopLock = Any()
    private var handle: RecordingHandle? = null
    private var lastObservation: CallObservation? = null

    @Volatile
    private var stoppedHere = false

    @Volatile
    private var stopUnsaved = false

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

    private var destinationPrepared = false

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

    private var recordingFailed = false
    private var stopLost = false
    private var sawRecordingFailure = false
    private var sawHearingFailure = false

    @Volatile
    private var recorderHealth: RecordingHealth? = null

    /** Whether the recorder has ever reported a direction writing or open. Sticky. */
    @Volatile
    private var startupHadWriting = false
    internal var done = false

    /** Decides whether the screen shows the recorder as still writing, and until when. */
    private val writingHold = QuietWritingHold(startupHadWriting)
    private var far: FarConsent? = null
    private var holdRelease: Pair<Long, Job>? = null

    /**
     * Refreshes the recording screen from the current state and, once the
     * call is over, presents the end.
     */
    private fun refreshRecordingScreen() {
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
                writingHeld = update,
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
                    delay(at - clock.elapsedMs())
                    refreshRecordingScreen()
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
}
