package network.handsoff.phone.calls

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import network.handsoff.phone.ProbeClock
import network.handsoff.phone.seams.DirectionHealth
import network.handsoff.phone.seams.RecordingHealth

internal class CallSession(
    private val role: Role,
    private val scope: CoroutineScope,
    private val clock: ProbeClock,
    /** How long a side has to become ready once its deadline is armed. */
    private val preparationBoundMs: Long,
    /** Passed on when the callee's line is chosen at expiry. */
    private val neutralLineApproved: Boolean,
) {

    /** Which side of the conversation this is: the one ringing, or the one answering. */
    enum class Role { CALLER, CALLEE }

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

    private class Prep(val unready: Unready?)

    private var done = false

    /** Who is on the other end of the call. */
    private lateinit var peer: Person

    /** Settled once with the readiness failure, or `null` when ready. */
    private val readiness = CompletableDeferred<Unready?>()

    /** True once readiness was settled; see finishReadiness. */
    @Volatile
    private var readinessSettled = false
    @Volatile
    private var readinessFailure: Unready? = null

    /** Completed once the room has been joined. */
    private val roomJoined = CompletableDeferred<Unit>()

    private var admissionJob: Job? = null
    private var answerDeadlineJob: Job? = null
    private var answerDeadlineAt: Long? = null
    private var originSet = false

    /** This device's own answer has been accepted (role CALLEE only). */
    private var answeredHere = false
    private var callerDeadlineAt: Long? = null
    private var startElapsedMs = 0L

    private var startWallMs = 0L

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
}
