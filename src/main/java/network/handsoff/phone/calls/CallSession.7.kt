package network.handsoff.phone.calls

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.handsoff.phone.ProbeClock
import network.handsoff.phone.seams.CallRecorder
import network.handsoff.phone.seams.RecordingConsent
import network.handsoff.phone.seams.RecordingHandle

class CallSession(
    private val role: Role,
    internal val media: MediaPort,
    internal val recorder: CallRecorder,
    internal val scope: CoroutineScope,
    internal val clock: ProbeClock,
    private val consentLocal: (() -> ConsentFlow.Read?)?,
    private val blocking: CoroutineDispatcher,
    private val keepAtAnswer: Boolean,
    private val agreementOwner: () -> String?,
    private var peer: Person,
    private val readiness: CompletableDeferred<Unready>
) {
    enum class Role { CALLER, CALLEE }

    // The recorder the call owns; null until preparation adopts or acquires one.
    private var handle: RecordingHandle? = null

    // A startup recorder that failed its proof; the fallback preparation waits until it is released.
    @Volatile
    private var failedStartupHandle: RecordingHandle? = null

    @Volatile
    private var answerTapMs: Long? = null

    @Volatile
    private var recorderProven = false

    private var recordingFailed = false

    @Volatile
    private var stoppedHere = false

    private var callId: String? = null
    private var done = false
    private var preparedDestination: String? = null
    private var destinationPrepared = false
    private var originSet = false
    private var preparationJob: Job? = null

    // Completes with the startup recorder, or with null when the startup proof failed.
    private var startupReady: CompletableDeferred<RecordingHandle?>? = null
    private var startupAdopted = false

    // Capture started at answer, waiting for the startup proof; discarded when the proof fails.
    private var startup: AnswerCapture? = null

    private var farAudioState = FarAudioState()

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
                    adopted.onStopState { forwardStopState(it) }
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
        if (!stoppedHere) h.onStopState { forwardStopState(it) }
        h.farAudioAvailable(farAudioState.present && farAudioState.audio && !farAudioState.reconnecting)
        // The callback returns the handle only on the first message or writer loss while the call
        // is live; later reports and healthy ones return null.
        h.onHealth { health ->
            if (done || recordingFailed || (!health.messageMissed && !health.writerFailed)) {
                null
            } else {
                recordingFailed = true
                val role = if (health.messageMissed) "message" else "audio"
                note("RECORDING-CAPTURE: the $role writer lost captured frames")
                handle
            }
        }
        // Reserve retention for a writer stall before the probe runs.
        if (!withContext(blocking) { h.reserveStallRetention() }) {
            return Unready(
                NotReady.RECORDER_UNAVAILABLE,
                "the retention for a writer stall could not be reserved",
            )
        }
        // The probe time is measured with the session clock and logged with its outcome.
        val thirdStarted = clock.elapsedMs()
        val probe = withContext(blocking) { probeWriter(h, this@CallSession) }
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
}
