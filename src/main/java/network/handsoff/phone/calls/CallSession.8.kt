package network.handsoff.phone.calls

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import network.handsoff.phone.seams.EndReason
import network.handsoff.phone.seams.RecordingConsent
import network.handsoff.phone.seams.RecordingHandle
import network.handsoff.phone.seams.RecordingHealth

/**
 * One call: prepares the recorder, reads and confirms the recording agreement, and opens the
 * conversation.
 */
class CallSession(
    internal val media: MediaPort,
    private val consentRead: suspend (distractName: String) -> ConsentFlow.Read,
    internal val scope: CoroutineScope,
    private val blocking: CoroutineDispatcher,
    private val consentContext: CoroutineContext,
    private val journalContext: CoroutineContext,
    private val roomJoined: CompletableDeferred<Unit>,
) {
    private var agreement: ConsentFlow.Read? = null

    internal var done = false

    private var openRefusal: Unready? = null

    @Volatile
    private var recorderHealth: RecordingHealth? = null

    private var startElapsedMs: Long = 0L
    private var startWallMs: Long = 0L

    @Volatile
    private var decideStage: NotReady? = null

    private class OpeningPlan(
        val h: RecordingHandle,
        val read: ConsentFlow.Read,
        val now: Long,
        val answeredAt: Long,
    )

    /** Begins a recorder off the main thread; a half-begun recorder is discarded on any failure. */
    private suspend fun acquireRecorder(id: String, consent: RecordingConsent): RecordingHandle? {
        var handle: RecordingHandle? = null
        try {
            // The handle is kept outside the block so a recorder that began before a failure or
            // cancellation can still be discarded.
            withContext(blocking) {
                handle = media.beginRecording(id, consent)
            }
        } catch (e: CancellationException) {
            // The half-begun recorder is ended before the cancellation is rethrown, so cancelling
            // never leaves a recorder running.
            handle?.let { discardRecorder(it) }
            throw e
        } catch (e: Exception) {
            note("recorder begin threw ${e.javaClass.simpleName}: ${e.message}")
            handle?.let { discardRecorder(it) }
            return null
        }
        return handle
    }

    private fun discardRecorder(h: RecordingHandle) {
        try {
            h.end(EndReason.FAILED)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            note("recorder discard threw ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /** Polls both capture paths every 50 ms until they are ready (null) or the call has ended. */
    private suspend fun waitForPaths(needRoom: Boolean = false): Unready? {
        if (needRoom) {
            roomJoined.await()
        }
        while (true) {
            // Returns null only when both paths report ready; the capture path is checked first,
            // and the far path only once capture is ready.
            media.captureNotReady() ?: media.farPathNotReady() ?: return null
            // The ready check runs before the end check, so paths that become ready as the call
            // ends still count as ready.
            if (done) {
                return Unready(NotReady.RECORDER_UNAVAILABLE, "the call ended")
            }
            delay(50L)
        }
    }

    /** Reads the agreement, on the consent context when one is set; the read is cancelled with the caller. */
    private suspend fun readAgreement(id: String): ConsentFlow.Read {
        // With no consent context the read runs on the caller's coroutine, and its exceptions
        // propagate directly.
        if (consentContext === EmptyCoroutineContext) {
            return consentRead(id)
        }
        // Failures are wrapped in a Result so the async body does not fail on its own; getOrThrow
        // rethrows them to the caller.
        val ran = scope.async(consentContext) {
            try {
                Result.success(consentRead(id))
            } catch (e: Exception) {
                Result.failure<ConsentFlow.Read>(e)
            }
        }
        try {
            return ran.await().getOrThrow()
        } catch (e: CancellationException) {
            // Cancelling the caller also cancels the read, because it runs in the session scope
            // rather than as a child of the caller.
            ran.cancel()
            throw e
        }
    }

    /** Re-reads the agreement every 500 ms until it carries a reply or both sides agreed. */
    private suspend fun confirmAgreement(id: String): Unready? {
        while (true) {
            // A failed read is treated like a read with no answer yet, and the loop keeps polling.
            val read: ConsentFlow.Read? = try {
                readAgreement(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                note("consent read failed ${e.javaClass.simpleName}: ${e.message}")
                null
            }
            if (read != null && (read.reply != null || read.consent.bothAgreed)) {
                agreement = read
                placeDecision(read)
                // The agreement, decision and observation are recorded before the destination
                // check, so they are kept even when that check refuses.
                rememberObservation(read.observation)
                if (!sameDestination(read.destination)) {
                    return Unready(NotReady.AGREEMENT_UNKNOWN, "the archive changed between preparation and opening")
                }
                return if (read.consent.bothAgreed) {
                    null
                } else if (read.far !is FarConsent.NotGiven && (read.far !is FarConsent.Given || read.mineAgreed)) {
                    Unready(NotReady.AGREEMENT_UNKNOWN, "the other person's agreement is not known")
                } else {
                    Unready(NotReady.AGREEMENT_REFUSED, "an agreement does not stand")
                }
            }
            delay(500L)
        }
    }

    private suspend fun openConversation(): Boolean {
        val plan = planOpening() ?: return false
        decideStage = NotReady.RECORDER_UNAVAILABLE
        val opened = try {
            offMain(journalContext) {
                plan.h.prepareOpening(
                    plan.now,
                    plan.answeredAt,
                    startWallMs + (plan.now - startElapsedMs),
                    plan.read.consent,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            note("the recorder could not prepare the opening ${e.javaClass.simpleName}: ${e.message}")
            false
        }
        // A call that ended while the opening was prepared is not committed, even when preparation
        // succeeded.
        if (done) {
            return false
        }
        if (!opened) {
            openRefusal = Unready(
                NotReady.RECORDER_UNAVAILABLE,
                "the recorder could not open both directions of the conversation",
            )
            return false
        }
        return commitOpening(plan)
    }
}
