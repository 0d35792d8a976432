package network.handsoff.phone.calls

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import network.handsoff.phone.ProbeClock
import network.handsoff.phone.seams.DirectionHealth
import network.handsoff.phone.seams.RecordingHandle
import network.handsoff.phone.seams.RecordingHealth

internal class CallSession {
    enum class Role { CALLER, CALLEE }

    /** How an admission attempt ended. */
    private sealed interface Admit {
        object Opened : Admit

        object Over : Admit

        class Refused(val why: Unready) : Admit

        /** The opening itself was refused; the reason is in [openRefusal] or [openAccountLost]. */
        object RefusedOpening : Admit
    }

    /** What the commit needs, captured under [admissionLock] by [planOpening]. */
    private class OpeningPlan(
        val h: RecordingHandle,
        val read: ConsentFlow.Read,
        val now: Long,
        val answeredAt: Long,
    )

    private var admissionJob: Job? = null
    private var agreement: ConsentFlow.Read? = null
    private var answerDeadlineJob: Job? = null
    private var answered = false
    private var answeredAtElapsedMs: Long? = null
    private var awaitingReady = false
    private var consentJob: Job? = null
    @Volatile
    private var conversationOpenedAtElapsedMs: Long? = null
    private var crossedJoiner = false
    internal var done = false
    private var farKept = false
    internal var handle: RecordingHandle? = null
    internal var liveBacked = false
    private var liveText: String? = null
    private var openAccountLost = false
    private var openRefusal: Unready? = null
    private var readySent = false
    @Volatile
    private var recorderHealth: RecordingHealth? = null
    internal var ringbackFinished = false
    private var startElapsedMs = 0L
    private var startWallMs = 0L
    private var wasLive = false
    private val role: Role
    internal val media: MediaPort
    internal val scope: CoroutineScope
    internal val clock: ProbeClock
    private val localCallingAgreement: () -> Boolean
    private val admissionActive: () -> Boolean
    var peer: Person
        private set
    internal val _ui: MutableStateFlow<CallUi>
    private val ui: StateFlow<CallUi>
    private var far: FarConsent? = null

    /** Guards the opening's plan and commit. */
    private val admissionLock: Any
    private var liveConfirmed = false
    private val consentReadLock: Mutex

    /** Checks, under the lock, that the conversation may still open and captures what the commit needs. */
    private fun planOpening(): OpeningPlan? {
        synchronized(admissionLock) {
            // Returning null here without setting openRefusal leaves the refusal empty, so
            // endRefusedOpening does nothing for a call that is done or already open.
            if (done || conversationOpenedAtElapsedMs != null) return null
            val handle = handle ?: return null
            openRefusal = null
            openAccountLost = false
            val unready = admissionRecheck(handle)
            if (unready != null) {
                openRefusal = unready
                return null
            }
            val agreement = agreement
            if (agreement != null && agreement.consent.bothAgreed) {
                val now = clock.elapsedMs()
                // When no answer time was recorded, the answer time falls back to the opening
                // time.
                return OpeningPlan(handle, agreement, now, answeredAtElapsedMs ?: now)
            }
            openRefusal = Unready(NotReady.AGREEMENT_UNKNOWN, "no confirmed agreement stood at the opening")
            return null
        }
    }

    /** Opens the conversation once; on refusal the reason is left in [openRefusal]. */
    private fun commitOpening(plan: OpeningPlan): Boolean {
        synchronized(admissionLock) {
            // Rechecked because the state may have changed between planOpening and this commit,
            // since the lock is released in between.
            if (done || conversationOpenedAtElapsedMs != null) return false
            val h = plan.h
            openRefusal = null
            openAccountLost = false
            // The admission recheck runs a second time under the lock so that an expired deadline,
            // a failed writer or a lost account after planning still refuses the opening.
            val unready = admissionRecheck(h)
            if (unready != null) {
                openRefusal = unready
                return false
            }
            val read = plan.read
            val now = plan.now
            val answeredAt = plan.answeredAt
            val opened = try {
                // The wall time is derived from the elapsed clock, for example startWallMs 1000000
                // with start 500 and now 2500 gives 1002000.
                h.openConversation(now, answeredAt, startWallMs + (now - startElapsedMs), read.consent)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                note("the recorder could not open the conversation ${e.javaClass.simpleName}: ${e.message}")
                false
            }
            if (opened) {
                // Setting this makes the guard at the top of both plan and commit reject any
                // second opening.
                conversationOpenedAtElapsedMs = now
                answerDeadlineJob?.cancel()
                far = read.far
                farKept = true
                read.observation?.let { h.observe(it) }
                rememberObservation(read.observation)
                takeFarAnswer(read)
                _ui.update { it.copy(theirs = read.reply?.theirs) }
                applyMic()
                // If the recorder gives no opening second, the offset from the call start is used
                // instead, for example 2500 minus 500 ms gives 2.0 seconds.
                media.answered(h.conversationOpenedAtSeconds() ?: ((now - startElapsedMs) / 1000.0), startElapsedMs)
                media.setFarAudio(true)
                media.callLive()
                note("conversation open answeredAt=${answeredAt - startElapsedMs} openedAt=${now - startElapsedMs}")
                refreshRecordingScreen()
                // The consent watcher is started only once, even if this path is reached again.
                if (consentJob == null) {
                    consentJob = scope.launch {
                        // The first poll runs under consentReadLock so it does not overlap with
                        // other consent reads.
                        consentReadLock.withLock { pollOnce() }
                        watchConsent()
                    }
                }
                return true
            }
            openRefusal = Unready(
                NotReady.RECORDER_UNAVAILABLE,
                "the recorder could not open both directions of the conversation",
            )
            return false
        }
    }

    /** Runs [block] on [context] unless that is empty, cancelling the work if the caller is cancelled. */
    private suspend fun <T> offMain(context: CoroutineContext, block: () -> T): T {
        // With no context given, the block runs inline on the caller's thread and exceptions
        // propagate directly.
        if (context == EmptyCoroutineContext) return block()
        // runCatching keeps a failure of the block inside the deferred, so it is rethrown to this
        // caller by getOrThrow instead of cancelling the shared scope.
        val ran = scope.async(context) { runCatching { block() } }
        try {
            return ran.await().getOrThrow()
        } catch (e: CancellationException) {
            // Cancelling the caller does not cancel work started in the session's scope, so the
            // deferred is cancelled here explicitly.
            ran.cancel()
            throw e
        }
    }

    private fun admissionRecheck(h: RecordingHandle): Unready? {
        // The check is by identity, so a replaced handle refuses the opening even if it is equal
        // to the planned one.
        if (handle !== h) {
            return Unready(NotReady.RECORDER_UNAVAILABLE, "the prepared recorder is no longer this call's")
        }
        // Both the active admission and the local agreement must hold, and failing either is
        // reported as a lost account.
        if (admissionActive() && localCallingAgreement()) {
            val admissionDeadlineAt = admissionDeadlineAt
            // The deadline is reached once the elapsed clock equals it, not only after it passes.
            if (admissionDeadlineAt != null && clock.elapsedMs() >= admissionDeadlineAt) {
                return Unready(NotReady.RECORDER_UNAVAILABLE, "the answer deadline had passed at the opening")
            }
            val recorderHealth = recorderHealth
            if (recorderHealth != null &&
                (recorderHealth.me == DirectionHealth.FAILED || recorderHealth.them == DirectionHealth.FAILED)
            ) {
                return Unready(NotReady.RECORDER_UNAVAILABLE, "a writer has failed")
            }
            return pathsNotReady()
        }
        openAccountLost = true
        return Unready(
            NotReady.RECORDER_UNAVAILABLE,
            "the account that took the call is no longer the one signed in",
        )
    }

    private fun endRefusedOpening() {
        if (done) return
        // A lost account hangs up without a not-ready message, and that takes priority over any
        // recorded refusal.
        if (openAccountLost) {
            hangUp()
            return
        }
        val openRefusal = openRefusal ?: return
        finishNotReady(
            openRefusal,
            if (role == Role.CALLER) {
                CaptureWords.placedCallerLine(openRefusal.why, peer.name)
            } else {
                CaptureWords.calleeLine(openRefusal.why, peer.name)
            },
            true,
        )
    }

    private fun maybeAdmitCaller() {
        // A caller is admitted only after the answer, and only when the call is live-backed or
        // waiting for ready, and only if the conversation is not yet open.
        if (role != Role.CALLER || done || !answered || !(liveBacked || awaitingReady) || conversationOpen) return
        if (admissionJob?.isActive == true) return
        // While waiting for ready, one admission job is ever launched, even after it has finished.
        if (awaitingReady && admissionJob != null) return
        admissionJob = scope.launch {
            val id = callId ?: return@launch
            armCallerDeadline()
            val admit = decideAndOpen(id, atAnswer = false) {
                ringbackFinished = true
                stopTone()
            }
            when (admit) {
                Admit.Over -> return@launch
                is Admit.Refused -> {
                    val why = admit.why
                    note("not ready at the readiness-backed live: ${why.why.name}: ${why.detail}")
                    finishNotReady(why, CaptureWords.placedCallerLine(why.why, peer.name), true)
                }
                Admit.RefusedOpening -> endRefusedOpening()
                Admit.Opened -> {
                    if (awaitingReady) {
                        // If the crossed ready cannot be posted, the call is never marked live.
                        if (!postCrossedReady(id)) return@launch
                        if (liveBacked) {
                            if (!wasLive) markLive(true, liveText)
                        } else {
                            awaitFinalLive()
                        }
                    } else if (crossedJoiner && !readySent) {
                        if (postCrossedReady(id)) markLive(liveConfirmed, liveText)
                    } else {
                        markLive(liveConfirmed, liveText)
                    }
                }
            }
        }
    }
}
