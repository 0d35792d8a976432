package network.handsoff.phone.record

import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

import network.handsoff.phone.ChunkClock
import network.handsoff.phone.ConsentWindow
import network.handsoff.phone.QueuedRecorder
import network.handsoff.phone.VoiceTap
import network.handsoff.phone.seams.CallObservation
import network.handsoff.phone.seams.DirectionHealth
import network.handsoff.phone.seams.EndReason
import network.handsoff.phone.seams.HealthListener
import network.handsoff.phone.seams.PcmTap
import network.handsoff.phone.seams.RecordingHandle
import network.handsoff.phone.seams.RecordingHealth
import network.handsoff.phone.seams.StopListener
import network.handsoff.phone.seams.StopState
import network.handsoff.phone.seams.Voice

class RecordingSession(
    private val owner: CallRecorderImpl,
    val callId: String,
    private val folder: File,
    private val callStartElapsedMs: Long,
    first: RecordJournal,
    internal val claim: CallRecorderImpl.Claim,
    bothAgreed: Boolean,
) : RecordingHandle {

    private val env = owner.env

    override val me: PcmTap
    override val them: PcmTap

    private val meRecorder: QueuedRecorder
    private val themRecorder: QueuedRecorder
    val meTap: VoiceTap
    val themTap: VoiceTap
    private var timers: ScheduledExecutorService? = null

    @Volatile
    private var stopState: StopState = StopState.PENDING

    // Ensures a recording failure is reported only once per session.
    private val reportedFailure = AtomicBoolean(false)

    @Volatile
    private var journal: RecordJournal = first
    private var lastWritten: String = first.toJson()
    private var sealed = false
    private val lock = Any()
    private val journalWriteLock = Any()

    @Volatile
    var ended = false
        private set

    @Volatile
    private var stoppedByYou = false

    @Volatile
    private var farClosed = false

    @Volatile
    private var finishFailed = false

    @Volatile
    private var stopListener: StopListener? = null

    @Volatile
    private var healthListener: HealthListener? = null

    @Volatile
    private var meOpenFrom = 0.0

    override fun onStopState(listener: StopListener?) {
        stopListener = listener
        // The current state is delivered at once, so a listener registered late still sees it.
        listener?.changed(stopState)
    }

    override fun onHealth(listener: HealthListener?) {
        healthListener = listener
        listener?.changed(health())
    }

    private fun health(): RecordingHealth {
        // Branch order sets precedence: a failure outranks a stop or end, which outranks a consent
        // pause. A failed writer therefore still shows FAILED after the call ends.
        fun direction(portionUnhealthy: Boolean, far: Boolean): DirectionHealth = when {
            portionUnhealthy -> DirectionHealth.FAILED
            finishFailed -> DirectionHealth.FAILED
            stoppedByYou || ended -> DirectionHealth.STOPPED
            far && farClosed -> DirectionHealth.PAUSED_FOR_CONSENT
            else -> DirectionHealth.KEEPING
        }
        return RecordingHealth(
            me = direction(meRecorder.unhealthy, far = false),
            them = direction(themRecorder.unhealthy, far = true),
            writing = if (ended || stoppedByYou) emptySet() else
                setOfNotNull(Voice.ME.takeIf { meRecorder.mayBeWriting }, Voice.THEM.takeIf { themRecorder.mayBeWriting })
        )
    }

    private fun signalHealth() {
        val state = health()
        // A throwing listener must not keep the failure check below from running.
        try {
            healthListener?.changed(state)
        } catch (_: Throwable) {
        }
        if (state.me == DirectionHealth.FAILED || state.them == DirectionHealth.FAILED) {
            // compareAndSet lets exactly one thread, timer or caller, schedule the failure report,
            // even when several see FAILED at once.
            if (reportedFailure.compareAndSet(false, true)) owner.background {
                // The folder is marked failed before the failure is reported.
                UploadFolder.markFailed(folder, IOException("recording failed"))
                owner.report(callId, "recordingFailed", "A voice could not be kept")
            }
        }
    }

    init {
        meRecorder = env.recorders.make(
            sink = env.sinks.open(File(folder, "me.mp4"), env.fragmentMs) { onFirst(true, it) },
            window = ConsentWindow.WHOLE_CALL,
            name = "rec-writer-me",
            onFailure = { signalHealth() },
            nowMs = env.clock::elapsedMs
        )
        themRecorder = env.recorders.make(
            sink = env.sinks.open(File(folder, "them-as-heard.mp4"), env.fragmentMs) { onFirst(false, it) },
            window = ConsentWindow.WHOLE_CALL,
            name = "rec-writer-them",
            onFailure = { signalHealth() },
            nowMs = env.clock::elapsedMs
        )
        meTap = VoiceTap(ChunkClock(callStartElapsedMs), meRecorder)
        themTap = VoiceTap(ChunkClock(callStartElapsedMs), themRecorder)
        me = PcmTap(meTap::onData)
        them = PcmTap(themTap::onData)
    }

    /**
     * Clamped at 0, so a clock read taken before the call start never gives negative seconds.
     */
    private fun callSeconds(): Double = max(0.0, (env.clock.elapsedMs() - callStartElapsedMs) / 1000.0)

    internal fun startTimers() {
        val pool = env.timers()
        timers = pool
        // Guarded so that an exception does not cancel the periodic task.
        pool.scheduleWithFixedDelay(
            { guard { snapshot() } },
            env.journalEveryMs, env.journalEveryMs, TimeUnit.MILLISECONDS
        )
        // Polls health so that changes in the writers' state reach the listener.
        pool.scheduleWithFixedDelay({ guard { signalHealth() } }, 100L, 100L, TimeUnit.MILLISECONDS)
    }

    private fun guard(block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            env.log("record $callId: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    override fun farAudioAvailable(available: Boolean) {
        themRecorder.inputExpected(available)
        signalHealth()
    }

    override fun micPaused(paused: Boolean) {
        if (paused) meRecorder.pause() else {
            // Remembers where the reopened mic stretch starts.
            meOpenFrom = callSeconds()
            meRecorder.resume()
        }
        // The snapshot runs in the background, so the mic toggle does not wait on disk.
        owner.background { guard { snapshot() } }
    }

    override fun stopTappedHere(atEpochMs: Long, atElapsedMs: Long) {
        // The tap time is taken relative to call start. Tapping 65 000 ms elapsed on a call
        // started at 5 000 ms gives 60.0 s; times before the start clamp to 0.
        val secs = max(0.0, (atElapsedMs - callStartElapsedMs) / 1000.0)
        // One consistent journal is read under the lock; later fields come from this copy.
        val current = synchronized(lock) { journal }
        val myClock = current.clock
        val cutoff = StopCutoff(
            current.boundCallId ?: callId, current.peerId,
            at = current.clockStartEpoch + secs,
            seconds = secs,
            serverAt = myClock?.serverTime(secs),
            uncertainty = myClock?.uncertainty,
            agreementId = current.myAgreementId
        )
        // Both directions stop accepting at the same call second.
        meRecorder.stopAccepting(secs)
        themRecorder.stopAccepting(secs)
        stoppedByYou = true
        changeJournal {
            it.copy(
                stopUntil = min(it.stopUntil ?: secs, secs),
                stopRevokedAtMs = it.stopRevokedAtMs ?: atEpochMs,
                stopAgreementId = cutoff.agreementId
            )
        }
        // The cutoff is handed to the owner right away; its state changes are passed on to the listener.
        owner.keepStop(cutoff) { state ->
            stopState = state
            // A throwing listener must not break the owner's state callbacks.
            try { stopListener?.changed(state) } catch (_: Throwable) {}
        }
        signalHealth()
        owner.background { persistJournal() }
    }

    override fun stopped(): Boolean = stoppedByYou

    /** The switchboard's id for a call recorded under a temporary one; the call closes under it. */
    override fun bindCall(callId: String): Boolean {
        update { it.copy(boundCallId = callId) }
        return true
    }

    override fun end(reason: EndReason) {
        // The flag is checked and set under the journal lock, so only the first call goes on to
        // stop the timers and finish; later calls return at once.
        synchronized(lock) { if (ended) return@end; ended = true }
        // shutdownNow stops new snapshots; a snapshot already running returns early because ended
        // is set.
        timers?.shutdownNow()

        signalHealth()
        // A failed finish marks the session failed before the error is rethrown.
        owner.runFinish(callId) {
            try {
                finish(reason)
            } catch (t: Throwable) {
                finishFailed = true
                signalHealth()
                throw t
            }
        }
    }

    private fun snapshot() {
        // Once ended, periodic snapshots do nothing, so they cannot race with finish.
        if (ended) return
        // The open states are read before the journal lock is taken.
        val meOpen = meRecorder.isOpen
        val themOpen = themRecorder.isOpen
        update {
            it.copy(
                me = VoiceState.of(meRecorder.summary()).copy(
                    live = meOpen,
                    openFrom = meOpenFrom
                ),
                them = VoiceState.of(themRecorder.summary()).copy(
                    live = themOpen
                ),
                snapshotSeconds = callSeconds()
            )
        }
    }

    override fun observe(observation: CallObservation) {
        // Observations after the call ended or was stopped are ignored.
        if (ended || stoppedByYou) return
        changeJournal {
            it.copy(myAgreementId = observation.myAgreementId)
        }
        val serverNow = observation.serverNowSeconds
        if (serverNow != null) {
            // Each observation adds a sample to the mapping from call seconds to server time.
            val sentElapsed = (observation.sentElapsedMs - callStartElapsedMs) / 1000.0
            val arrived = (observation.receivedElapsedMs - callStartElapsedMs) / 1000.0
            changeJournal { j ->
                j.copy(
                    clock = ClockMapping.adding(
                        ClockMapping.sample(sentElapsed, arrived, serverNow),
                        j.clock
                    )
                )
            }
        }
        val cutoff = observation.farStop
        if (cutoff != null) {
            applyFarCutoff(CutoffView(cutoff.at, cutoff.seconds, cutoff.receivedAt, cutoff.serverAt, cutoff.uncertainty))
        }
        owner.background { persistJournal() }
    }

    // A decline from the far side closes their direction from the declined moment on.
    override fun farConsent(agreed: Boolean, atEpochMs: Long): Boolean {
        farConsent(agreed, atEpochMs, null)
        return true
    }

    fun farConsent(agreed: Boolean, atEpochMs: Long, serverAtMs: Long?) {
        // Only the first decline acts. Agreements, and declines after the end or after an earlier
        // close, change nothing.
        if (agreed || ended || farClosed) return
        // With a clock mapping the server time is placed on the call clock, less its uncertainty;
        // otherwise the epoch time is taken relative to the call start.
        val current = journal
        val myClock = current.clock
        val declinedAt = if (serverAtMs != null && myClock != null) serverAtMs / 1_000.0 - myClock.serverAtZero
                else atEpochMs / 1_000.0
        val deduction = if (serverAtMs != null && myClock != null) myClock.uncertainty else current.clockStartEpoch
        val endAt = max(0.0, declinedAt - deduction)
        // Set before the recorder is closed and health is signalled, so the health check reports
        // the pause.
        farClosed = true
        themRecorder.stopAccepting(endAt)
        // As with stopUntil, farUntil can only move earlier.
        changeJournal { it.copy(farUntil = min(it.farUntil ?: endAt, endAt)) }
        signalHealth()
        owner.background { persistJournal() }
    }

    // Maps a far stop onto the local call clock; when the clock mapping cannot place it, one second
    // before its local estimate is used and the journal is marked as unplaceable.
    internal fun applyFarCutoff(c: CutoffView) {
        var end = 0.0
        changeJournal {
            val mapped = FarCutoff.localEnd(c, it.clock)
            val endAt = mapped
                ?: max(0.0, FarCutoff.localSeconds(c, it.clockStartEpoch) - 1.0)
            // The end is written from inside the lambda. If the journal is sealed the lambda does
            // not run and end stays 0.0.
            end = endAt
            it.copy(
                farStops = if (c in it.farStops) it.farStops else it.farStops + c,
                farUnplaceable = it.farUnplaceable || mapped == null,
                farUntil = min(it.farUntil ?: endAt, endAt)
            )
        }
        themRecorder.stopAccepting(end)
        farClosed = true
        signalHealth()
        owner.background { persistJournal() }
    }

    private fun changeJournal(change: (RecordJournal) -> RecordJournal) {
        synchronized(lock) {
            // Changes are ignored once finish() has sealed the journal.
            if (!sealed) {
                journal = change(journal)
            }
        }
    }

    private fun update(change: (RecordJournal) -> RecordJournal) {
        changeJournal(change)
        // Unlike changeJournal, this writes to disk on the calling thread.
        persistJournal()
    }

    // Writes the journal only when its JSON differs from the last saved one; a failed write is
    // logged and retried on the next call.
    private fun persistJournal() {
        synchronized(journalWriteLock) {
            val json = synchronized(lock) {
                // This return leaves persistJournal itself, so a sealed journal is never written
                // again.
                if (sealed) return
                journal.toJson()
            }
            // Identical JSON is skipped. lastWritten only moves on success, so a failed write is
            // tried again by the next call even if nothing changed.
            if (json == lastWritten) return
            try {
                env.writeJournal(folder, json)
                lastWritten = json
            } catch (failed: IOException) {
                env.log("record $callId: journal not saved: ${failed.message}")
            }
        }
    }

    private fun finish(reason: EndReason) {
        // Holding the write lock for the whole finish keeps persistJournal from writing
        // record.open.json while the writers are closing. Sealing under the journal lock makes
        // every later persist and change a no-op.
        synchronized(journalWriteLock) {
            val closedAt = Instant.ofEpochMilli(env.clock.wallMs())
            // Both writers are finished before the folder is closed.
            val me = meRecorder.finish(env.finishTimeoutMs)
            val them = themRecorder.finish(env.finishTimeoutMs)
            signalHealth()
            val final = synchronized(lock) {
                sealed = true
                journal.copy(
                    me = VoiceState.of(me),
                    them = VoiceState.of(them),
                    snapshotSeconds = callSeconds()
                )
            }
            env.log(
                "record finished $callId me frames=${me.framesWritten} dropped=${me.dropped} " +
                    "refused=${me.refused} failed=${me.failed}; them frames=${them.framesWritten} " +
                    "dropped=${them.dropped} refused=${them.refused} failed=${them.failed}"
            )

            // A bound call moves to its bound id's folder first, as recovery completes a bind.
            val dir = RecordRecovery.completeBind(folder)
            // A direction without written frames is passed as absent.
            val closed = CallCloser.close(dir, final.copy(callId = dir.name), me.takeIf { it.framesWritten > 0 }, them.takeIf { it.framesWritten > 0 }, closedAt, reason.name)
            closed.notes.forEach { env.log("record $callId: $it") }

            // The session is dropped from the owner before uploads are kicked.
            owner.forget(callId, this, claim)
            // Guarded, so a failure to send cutoffs does not skip the upload kick below.
            guard { env.cutoffs.kick(env.line) }
            // Uploads start only when a manifest was produced or cutoffs are still waiting.
            if (closed.manifest != null || env.cutoffs.waiting.isNotEmpty()) {
                env.uploads.kick()
            }
        }
    }

    /**
     * The total across both directions of what is queued and not yet written.
     */
    fun queued(): Int = meRecorder.queued + themRecorder.queued

    // Per-direction writer counters for diagnostics.
    fun status(): String = "me frames=${meRecorder.framesWritten} dropped=${meRecorder.droppedBuffers} " +
        "queued=${meRecorder.queued}; them frames=${themRecorder.framesWritten} dropped=${themRecorder.droppedBuffers} " +
        "queued=${themRecorder.queued}"

    /**
     * Read under the lock, so callers see a whole journal, never one half applied.
     */
    fun journalNow(): RecordJournal = synchronized(lock) { journal }

    /** Rolls back a begin that failed after registration: the timers stop and the writers close, and no manifest is made. */
    internal fun abandon() {
        synchronized(lock) { ended = true; sealed = true }
        timers?.shutdownNow()
        meRecorder.finish()
        themRecorder.finish()
    }

    // Called when a direction writes its first frame; nothing is done with it.
    private fun onFirst(isMe: Boolean, seconds: Double) = Unit
}
