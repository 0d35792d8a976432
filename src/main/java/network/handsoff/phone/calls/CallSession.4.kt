package network.handsoff.phone.calls

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import network.handsoff.phone.ProbeClock
import network.handsoff.phone.seams.CallClock
import network.handsoff.phone.seams.CallRecorder
import network.handsoff.phone.seams.EndReason
import network.handsoff.phone.seams.RecordingHandle
import network.handsoff.phone.seams.RecordingHealth

class CallSession(
    private val role: Role,
    private val me: Me,
    internal val media: MediaPort,
    internal val recorder: CallRecorder = CallRecorder.Noop,
    internal val scope: CoroutineScope,
    internal val clock: ProbeClock,
    // Agreement re-checks made while an incoming call is being prepared and recorded.
    private val callingAgreement: suspend () -> Boolean = { true },
    private val localCallingAgreement: () -> Boolean = { true },
    private val resolveIncomingPeer: suspend () -> Person? = { null },
    private val authorizeIncoming: suspend (String) -> Boolean = { false },
    private val admissionActive: () -> Boolean = { true },
    private val onAgreementRefused: (String) -> Unit = {},
    private val consentLocal: (() -> ConsentFlow.Read)? = null,
    private val blocking: CoroutineDispatcher = Dispatchers.Default,
    internal val preparationBoundMs: Long = CallPacing.PREPARE_TIMEOUT_MS,
    // When true, the callee starts recording capture at the moment of answering.
    private val keepAtAnswer: Boolean,
    private val agreementOwner: () -> String,
) {

    enum class Role { CALLER, CALLEE }

    private var answerPrepared = false
    @Volatile
    private var answerTapMs: Long? = null
    private var answeredHere = false
    private var callId: String? = null
    private var destinationPrepared = false
    internal var done = false
    @Volatile
    private var failedStartupHandle: RecordingHandle? = null
    private var fingerAnswerMs: Long? = null
    internal var handle: RecordingHandle? = null
    internal var held = false
    internal var inHold = false
    internal var muted = false
    private var originSet = false
    private var preparedDestination: String? = null
    @Volatile
    private var recorderHealth: RecordingHealth? = null
    private var startElapsedMs = 0L
    private var startWallMs = 0L
    private var startup: AnswerCapture? = null
    private var startupAdopted = false
    private var startupAttempted = false
    private var startupReady: CompletableDeferred<RecordingHandle?>? = null
    private var peer: Person? = null
    private var onPeerResolved: (Person) -> Unit = {}
    internal val _ui = MutableStateFlow(CallUi())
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
        capture.control(muted, inHold || held, tapped, holdCause)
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
                        getStartElapsedMs(),
                        getStartWallMs(),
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
                    opened.onHealth {
                        recorderHealth = it
                        refreshRecordingScreen()
                    }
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

}
