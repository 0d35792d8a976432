package network.handsoff.phone.calls

import java.util.UUID
import java.util.concurrent.Future
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.invoke
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.handsoff.phone.record.ClockMapping
import network.handsoff.phone.record.ElsewhereStop
import network.handsoff.phone.record.OwnStops
import network.handsoff.phone.seams.CallObservation
import network.handsoff.phone.seams.CallRecorder
import network.handsoff.phone.seams.EndReason
import network.handsoff.phone.seams.RecordingHandle
import network.handsoff.phone.seams.StopPlacement
import network.handsoff.phone.seams.StopState

/**
 * Per-call recording session: owns the recorder handle and the stop-and-withdraw action.
 */
class CallSession internal constructor(
    private val scope: CoroutineScope,
    private val blocking: CoroutineDispatcher,
    private val recorder: CallRecorder,
    private val cutoffs: CutoffSink,
    private val withdrawConsent: () -> Boolean,
    private val withdrawConsentStart: (() -> Future<Boolean>)?,
    private val announceWithdrawal: suspend (agreementId: String?) -> Unit,
    private val keepSaving: (callId: String?, onDone: () -> Unit) -> Unit,
) {

    private lateinit var peer: Person
    private var callId: String? = null
    private var startup: AnswerCapture? = null

    private var handle: RecordingHandle? = null
    private var startElapsedMs: Long = 0L
    private var startWallMs: Long = 0L

    private var done: Boolean = false

    @Volatile
    private var cutoffState: StopState? = null

    /** True while the stop is not yet saved on the phone. */
    @Volatile
    var stopUnsaved: Boolean = false
        private set

    /** Once set, the stop is treated as lost: no more retries or late saves. */
    var stopLost: Boolean = false
        private set

    @Volatile
    private var stoppedHere: Boolean = false

    /** True once the consent withdrawal has been written on the phone. */
    @Volatile
    var withdrawalSaved: Boolean = false
        private set

    private var retryJob: Job? = null

    private var announceJob: Job? = null

    private var lastObservation: CallObservation? = null

    private var clockMapping: ClockMapping? = null

    private val ownStops = OwnStops()

    // Records a stop at the tap (or at the moment placed elsewhere), cuts the
    // recording there, and, on the first stop here, withdraws consent.
    private fun makeStopLocked(
        tapEpochMs: Long,
        tapElapsedMs: Long,
        elsewhere: ElsewhereStop.Placement?,
    ) {
        // A stop ends the startup capture the same way hanging up here does.
        startup?.seal(EndReason.HUNG_UP_HERE)
        var tapEpochMs = tapEpochMs
        var tapElapsedMs = tapElapsedMs
        val wasHere = stoppedHere
        val hereSeconds = callSecondsOf(tapElapsedMs)
        val instant = ElsewhereStop.Instant(
            hereSeconds,
            elsewhere?.seconds,
            ownStops.until,
            startWallMs / 1000.0,
        )
        // After a stop made here, one at or past the current cut cuts nothing new.
        if (wasHere && instant.seconds >= (ownStops.until ?: Double.POSITIVE_INFINITY)) return
        // A stop placed elsewhere before this moment moves the tap back to it.
        val mapped = elsewhere != null && instant.seconds < hereSeconds
        val mappedSeconds: Double? = if (mapped) instant.seconds else null
        if (mappedSeconds != null) {
            // Both clocks shift by the same offset from the call start; for example 12.3456 s
            // rounds to 12346 ms added to each start.
            tapElapsedMs = startElapsedMs + Math.round(mappedSeconds * 1000.0)
            tapEpochMs = startWallMs + Math.round(mappedSeconds * 1000.0)
        }
        val untilSeconds = instant.seconds

        // The relayed server time of the elsewhere stop is used when it places this
        // exact cut; otherwise our own clock mapping, if any.
        val relay = elsewhere?.takeIf { it.seconds == untilSeconds }?.relay
        val serverCutAt = if (relay != null) relay.first else clockMapping?.serverTime(untilSeconds)
        val serverUncertainty = if (relay != null) relay.second else clockMapping?.uncertainty
        val agreementId = lastObservation?.myAgreementId

        val stopCutoffId = UUID.randomUUID().toString()
        val placement = StopPlacement(stopCutoffId, serverCutAt, serverUncertainty)
        ownStops.cut(
            untilSeconds,
            network.handsoff.phone.record.StopCutoff(
                callId.orEmpty(),
                peer.id,
                instant.wall,
                untilSeconds,
                serverCutAt,
                serverUncertainty,
                agreementId,
                stopCutoffId,
            ),
        )

        if (elsewhere != null) note(
            "stop-made-elsewhere untilSeconds=" + untilSeconds +
                " heardSeconds=" + elsewhere.heard +
                " mapped=" + elsewhere.mapped +
                " moved=" + wasHere +
                " serverAt=" + (clockMapping?.serverTime(untilSeconds)?.toString() ?: "none"),
        )

        // Only the cut moves here: stoppedHere, withdrawalSaved and stopUnsaved keep the values
        // from the first stop.
        if (wasHere) {
            // Move the cut to the earlier stop; consent was already withdrawn.
            val h = this.handle
            if (h != null) h.stopTappedHere(tapEpochMs, tapElapsedMs, placement)
            else recorder.stopWithoutRecording(
                callClock(),
                peer.id,
                tapEpochMs,
                tapElapsedMs,
                lastObservation,
                placement,
                ::stopStateChanged,
            )
            // This flush is not kept in announceJob, so a second stop never replaces or cancels
            // the first stop's announcement.
            scope.launch {
                try {
                    cutoffs.flush()
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (t: Exception) {
                    note("cutoff not delivered " + t::class.java.simpleName)
                }
            }
            return
        }

        // These flags flip before the recorder is told, so a stopStateChanged callback arriving
        // during the call sees this stop as pending rather than as an earlier one.
        stoppedHere = true
        cutoffState = StopState.PENDING
        withdrawalSaved = false
        stopUnsaved = true

        val h = this.handle
        if (h != null) h.stopTappedHere(tapEpochMs, tapElapsedMs, placement)
        else recorder.stopWithoutRecording(
            callClock(),
            peer.id,
            tapEpochMs,
            tapElapsedMs,
            lastObservation,
            placement,
            ::stopStateChanged,
        )
        note("stop tapped here")

        var consentFuture: Future<Boolean>? = null
        val gotConsentWritten = if (withdrawConsentStart != null) {
            try {
                // A null future counts as not written, the same as a thrown exception, so the stop
                // is left unsaved and retried.
                consentFuture = withdrawConsentStart!!()
                consentFuture != null
            } catch (t: Exception) {
                note("consent withdrawal failed " + t::class.java.simpleName)
                false
            }
        } else {
            try {
                withdrawConsent()
            } catch (t: Exception) {
                note("consent withdrawal failed " + t::class.java.simpleName)
                false
            }
        }
        // The stop counts as saved only once both the withdrawal and the cutoff are.
        withdrawalSaved = gotConsentWritten
        // The stop stays unsaved if either half is missing; a cutoff already reported SAVED by
        // stopStateChanged still needs the withdrawal.
        stopUnsaved = !gotConsentWritten || cutoffState != StopState.SAVED
        if (stopUnsaved) {
            note("stop not saved on the phone yet")
            keepSaving(callId) { onSavedLater() }
        }
        consentFuture?.let { watchWithdrawal(it) }
        refreshRecordingScreen()

        // The cutoff is flushed before the withdrawal is announced, and a failed flush still lets
        // the announcement go out.
        announceJob = scope.launch {
            try {
                cutoffs.flush()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (t: Exception) {
                note("cutoff not delivered " + t::class.java.simpleName)
            }
            try {
                announceWithdrawal(agreementId)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (t: Exception) {
                note("consent withdrawal not announced " + t::class.java.simpleName)
            }
        }
        if (stopUnsaved) startRetryJob()
    }

    /**
     * Every [SAVE_RETRY_MS], flush the cutoffs and check the save, until the stop
     * is saved, lost, or the call is done.
     */
    private fun startRetryJob() {
        // At most one retry loop runs at a time; a later call while it is active does nothing.
        if (retryJob?.isActive == true) return
        retryJob = scope.launch {
            // The loop re-reads the volatile flags each pass, so onSavedLater or a lost stop ends
            // it after at most one more delay.
            while (stopUnsaved && !stopLost && !done) {
                delay(SAVE_RETRY_MS)
                try {
                    cutoffs.flush()
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (t: Exception) {
                    note("cutoff not delivered " + t::class.java.simpleName)
                }
                // The save check blocks, so it runs on the blocking dispatcher rather than on the
                // scope's own thread.
                val saved = withContext(blocking) { retryFromBlocking() }
                if (saved) onSavedLater()
            }
        }
    }

    /** Waits for the withdrawal write's outcome on [Dispatchers.IO]. */
    private fun watchWithdrawal(write: Future<Boolean>) {
        scope.launch(Dispatchers.IO) { blocking { watchWithdrawalResult(write) } }
    }

    /** Marks the withdrawal saved; the stop is saved once its cutoff is too. */
    private fun onSavedLater() {
        // Late saves after the stop is lost or already saved change nothing and leave the screen
        // as is.
        if (stopUnsaved && !stopLost) {
            withdrawalSaved = true
            // The withdrawal alone does not finish the stop; it stays unsaved until the cutoff
            // state is SAVED.
            stopUnsaved = cutoffState != StopState.SAVED
            if (!stopUnsaved) note("stop saved on the phone")
            refreshRecordingScreen()
        }
    }

    private companion object {
        /** Between retries of the unsaved stop. */
        const val SAVE_RETRY_MS = 2_000L
    }
}
