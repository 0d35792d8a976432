package network.handsoff.phone.record

import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import network.handsoff.phone.CallManifest
import network.handsoff.phone.InFlight
import network.handsoff.phone.ProbeClock
import network.handsoff.phone.QueuedRecorder
import network.handsoff.phone.calls.StorageRule
import network.handsoff.phone.seams.CallClock
import network.handsoff.phone.seams.CallObservation
import network.handsoff.phone.seams.CallRecorder
import network.handsoff.phone.seams.DeviceCredentials
import network.handsoff.phone.seams.RecordingConsent
import network.handsoff.phone.seams.RecordingHandle
import network.handsoff.phone.seams.StopListener
import network.handsoff.phone.seams.StopPlacement
import network.handsoff.phone.seams.StopState
import network.handsoff.phone.seams.SupportPort

/**
 * The consent-gated call recorder, end to end: [begin] opens a session and
 * its journal, stops are kept and retried until they save, and recovery
 * closes the runs a death left open.
 */
class CallRecorderImpl internal constructor(
    private val root: File,
    private val credentials: DeviceCredentials,
    private val clock: ProbeClock,
    private val sinks: SinkFactory,
    private val uploads: UploadKick,
    private val http: HttpClient = UrlConnectionHttp,
    private val displayName: () -> String? = { null },
    private val fragmentMs: Long = FRAGMENT_MS,
    private val journalEveryMs: Long = 2_000,
    private val log: (String) -> Unit = {},
    private val support: SupportPort = SupportPort { _, _, _ -> },
    private val freeBytes: (File) -> Long = { it.usableSpace },
    private val recorders: RecorderMaker = RecorderMaker { sink, window, name, onFailure, nowMs ->
        QueuedRecorder(sink, window, name = name, onFailure = onFailure, nowMs = nowMs)
    },
    // Daemon threads do not keep the process alive. Two threads let the snapshot and the 100 ms
    // health poll run without waiting on each other.
    private val timers: () -> ScheduledExecutorService = {
        Executors.newScheduledThreadPool(2) { r -> Thread(r, "record-timer").apply { isDaemon = true } }
    },
    private val finishTimeoutMs: Long = FINISH_TIMEOUT_MS,
    private val writeJournal: (File, String) -> Unit = { dir, text ->
        CallManifest.writeAtomically(dir, "record.open.json", text)
    },
    private val afterRegister: (RecordingSession) -> Unit = {},
    /**
     * The first journal write of a session, from [begin]. A seam so this
     * write can be made to fail and begin shown to decline.
     */
    private val firstJournalWrite: (RecordJournal, File) -> Unit = { journal, dir ->
        journal.write(dir)
    },
    internal val probeLeadMs: Long = 1_000,
    /** Heap headroom: max minus used. */
    internal val heapHeadroom: () -> Long = {
        val rt = Runtime.getRuntime()
        rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())
    },
    internal val retentionBytes: Long = QueuedRecorder.RETENTION_BYTES,
) : CallRecorder {
    // The consent queue sits next to the recording root, not inside it, so the root sweep never
    // treats it as a call folder; a root with no parent uses itself.
    val cutoffs = CutoffQueue(File(root.parentFile ?: root, "consent"), support = support)
    val line = SwitchboardLine(credentials, http)

    /** callId → live session. */
    private val sessions = ConcurrentHashMap<String, RecordingSession>()

    /**
     * One claim per callId covers everything that touches its folder: a live
     * call's session, a recovery pass or a sweep. Whoever holds the claim
     * owns the folder.
     */
    private val owned = ConcurrentHashMap<String, Claim>()

    /** Test seam: called with the claim map when a take finds a non-call claim, before it checks the folder. */
    @Volatile
    internal var afterPriorSeen: (Map<String, Claim>) -> Unit = {}

    private val finisher: ExecutorService =
        Executors.newCachedThreadPool { r -> Thread(r, "record-finish").apply { isDaemon = true } }
    val inFlight = InFlight()
    private val stopRetry: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "record-stop-save").apply { isDaemon = true }
        }
    private val stopListeners = ConcurrentHashMap<String, StopListener>()

    init {
        // Retries start 100 ms after construction and then run 200 ms after each pass ends; with
        // no listeners a pass returns at once.
        stopRetry.scheduleWithFixedDelay({ retryStops() }, 100, 200, TimeUnit.MILLISECONDS)
    }

    private val recovery = Any()
    /** Best-effort work (support reports, kicks) that must not run on the caller's thread. */
    private val helpers: ExecutorService =
        Executors.newCachedThreadPool { r -> Thread(r, "record-helper").apply { isDaemon = true } }

    /** One holder's claim on a callId's folder: a live call's when [call], else a recovery's or a sweep's. */
    class Claim(val call: Boolean)

    // ---- Queries and the docked public lifecycle. ----

    fun session(callId: String): RecordingSession? = sessions[callId]

    /** Whether any live call holds a folder claim. */
    fun hasLiveCall(): Boolean = owned.values.any { it.call }

    /** A folder axiom gate for outside verbs: whoever owns the id owns the folder. */
    fun owns(callId: String): Boolean = owned.containsKey(callId)

    /** Whether a live call (not a recovery or a sweep) holds [callId]. */
    fun holdsCall(callId: String): Boolean = owned[callId]?.call == true

    /**
     * Runs [block] iff no claim currently holds [callId], holding a non-call
     * claim on it for the duration so a concurrent bind for the same id is
     * refused. Null when claimed.
     */
    fun <T> ifUnowned(callId: String, block: () -> T): T? {
        val claim = Claim(call = false)
        // A non-call claim here means a concurrent begin sees a held non-call claim and may take
        // it over, unless the folder already holds a call's journal or record.
        if (owned.putIfAbsent(callId, claim) != null) return null
        return try {
            block()
        } finally {
            // Conditional remove, so a claim that replaced this one through takeClaim is left in
            // place.
            owned.remove(callId, claim)
        }
    }

    override fun storageRoom(): Boolean {
        runCatching { root.mkdirs() }
        // Before the folder exists, free space is read from its parent, which sits on the same
        // partition in the usual case.
        val partition = if (root.exists()) root else root.parentFile ?: root
        return StorageRule.hasRoom(freeBytes(partition))
    }

    override fun begin(clock: CallClock, consent: RecordingConsent): RecordingHandle? {
        val callId = clock.callId
        // An ended session does not block a new begin for the same id; the code falls through and
        // claims afresh.
        sessions[callId]?.let { registered ->
            if (!registered.ended) {
                // A registered session is only returned while it still owns
                // its folder claim; otherwise nothing is kept.
                return if (owned[callId] === registered.claim) registered else {
                    log("record $callId: a session is registered for this call but does not hold its folder, nothing is kept")
                    null
                }
            }
        }
        if (!SAFE_ID.matches(callId)) {
            // The call id becomes a folder name, so anything outside the
            // protocol's id form is declined.
            log("record: call id '$callId' is not a safe folder name, nothing is kept")
            return null
        }
        // Claim before anything is created: the folder and its id belong to
        // this call until forget().
        val claim = Claim(call = true)
        takeClaim(callId, claim)?.let { reason ->
            log("record $callId: $reason, nothing is kept")
            return null
        }
        // A decline or a throw from the bind gives the claim back.
        val handle = try {
            beginInner(clock, consent, claim)
        } catch (t: Throwable) {
            // remove with the claim as value only drops this begin's claim, never one another
            // holder put in later.
            owned.remove(callId, claim)
            throw t
        }
        // A null handle is a decline; the claim is given back so a later begin or recovery can
        // take the folder.
        if (handle == null) owned.remove(callId, claim)
        return handle
    }

    /**
     * The claim atom every entry funnels through. A held call claim refuses.
     * A held non-call claim is replaced, unless the folder already holds a
     * call's journal or record; [onTakeover] runs after a replace. Returns
     * the refusal reason, null when claimed.
     */
    private fun takeClaim(
        callId: String,
        claim: Claim,
        onTakeover: () -> Unit = {},
    ): String? {
        while (true) {
            // putIfAbsent returns the prior holder; null means this claim went in and the folder
            // is now ours.
            val held = owned.putIfAbsent(callId, claim) ?: return null
            if (held.call) return "a call already holds this folder"
            afterPriorSeen(owned)
            val dir = File(root, callId)
            // A folder with a call's journal or record is never taken from a recovery, since the
            // recovery may be about to close that call's run.
            if (File(dir, "record.open.json").exists() || File(dir, "call.json").exists()) {
                return "a recovery holds a call's folder under this id"
            }
            // The replace only succeeds if the same non-call claim is still held; if it was
            // released or swapped meanwhile, the loop tries again from putIfAbsent.
            if (owned.replace(callId, held, claim)) {
                onTakeover()
                return null
            }
        }
    }

    private fun beginInner(clock: CallClock, consent: RecordingConsent, claim: Claim): RecordingHandle? {
        val callId = clock.callId
        val startElapsedMs = clock.startElapsedMs
        val dir = File(root, callId)
        if (!dir.isDirectory && !dir.mkdirs()) {
            log("record $callId: the folder could not be made, nothing is kept")
            return null
        }
        // Too little room bars a call wholesale (StorageRule): no journal,
        // no recorder, nothing.
        if (!StorageRule.hasRoom(freeBytes(dir))) {
            // StorageRule decides the threshold; this message assumes it is 300 MB.
            log("record $callId: less than 300 MB free, nothing is kept")
            return null
        }
        val journal = RecordJournal(
            callId = callId,
            personId = clock.captureAccount ?: credentials.personId() ?: "",
            name = displayName(),
            peerId = consent.peerId,
            peerName = consent.peerName,
            startedAtMs = clock.startWallMs,
            clockStartEpoch = clock.startWallMs / 1000.0,
            fragmentMs = fragmentMs,
            wordsVersion = consent.version,
            agreedAtMs = consent.myAgreedWallMs ?: 0,
            agreementEvidenceVersion = 2,
            myAgreedServerMs = consent.myAgreedServerMs,
            farAgreedServerMs = consent.farAgreedServerMs,
            myAgreedWallMs = consent.myAgreedWallMs,
            farWordsVersion = consent.farWordsVersion,
            destination = consent.destination,
            capture = if (clock.keepAtAnswer) CaptureContract() else null,
            answeredAt = if (clock.keepAtAnswer) {
                // Example: answer at start+3500 ms gives 3.5 seconds; with no answer time the 10
                // ms fallback gives 0.01, the floor, so the value is never zero or negative.
                maxOf(0.01, ((clock.answerElapsedMs ?: (clock.startElapsedMs + 10)) - clock.startElapsedMs) / 1000.0)
            } else null,
            heldUnsent = if (clock.keepAtAnswer) mapOf(
                "reason" to "agreement-not-on-file",
                "agreement" to "pending",
                "account" to (clock.captureAccount ?: credentials.personId() ?: ""),
                "peer" to consent.peerId,
                "owner" to clock.agreementOwner,
            ) else null,
        )
        try {
            // The journal is written before the session is registered, so a recovery finding the
            // folder always sees a call's journal first.
            firstJournalWrite(journal, dir)
        } catch (e: IOException) {
            // Declined before any sink exists.
            log("record $callId: the journal could not be saved (${e.message}), nothing is kept")
            return null
        }
        val session = RecordingSession(this, callId, dir, startElapsedMs, journal, claim, consent.bothAgreed)
        // Registered only after the journal is on disk; a decline above leaves no registry row to
        // undo.
        sessions[callId] = session
        // The journal is on disk; each step below that runs under its own
        // guard only logs its failure. Anything else that throws rolls the
        // session back and rethrows.
        try {
            keepRecording(callId, "the timers could not be started; the journal is written at each change only") {
                session.startTimers()
            }
            afterRegister(session)
            keepRecording(callId, "the upload pass could not be armed") { uploads.arm() }
            keepRecording(callId, "the begin line could not be logged") {
                log(
                    "record begin $callId clockStartEpoch=${journal.clockStartEpoch} " +
                        "peer=${consent.peerId} folder=${dir.path}",
                )
            }
            return session
        } catch (t: Throwable) {
            try {
                // abandon runs first and the registry row is removed even if abandon throws.
                session.abandon()
            } finally {
                sessions.remove(callId, session)
            }
            runCatching {
                log(
                    "record $callId: begin failed and was rolled back " +
                        "(${t.javaClass.simpleName}: ${t.message}), nothing is kept",
                )
            }
            throw t
        }
    }

    /** One post-commit step, contained: its throw is logged and never escapes the bind. */
    private fun keepRecording(callId: String, what: String, step: () -> Unit) {
        try {
            step()
        } catch (t: Throwable) {
            runCatching { log("record $callId: $what: ${t.javaClass.simpleName}: ${t.message}") }
        }
    }

    /** Nothing to drain or retry: no accepted stop awaits confirmation. */
    val stopSavesSettled: Boolean get() = stopListeners.isEmpty() && !cutoffs.unsaved

    // ---- Stop cutoffs. ----

    private fun retryStops() {
        if (stopListeners.isEmpty()) return
        // The snapshot lets listeners be added while the loop runs without disturbing the
        // iteration.
        val listeners = stopListeners.toMap()
        // One retry covers every waiting stop; all listeners get the same outcome.
        val saved = cutoffs.retrySaves()
        for ((callId, listener) in listeners) {
            try {
                // A throwing listener must not stop the others or the removal below.
                listener.changed(if (saved) StopState.SAVED else StopState.UNSAVED_RETRYING)
            } catch (_: Exception) {
            }
            // Only the snapshotted listener is removed; one added after the
            // snapshot owns the callId and keeps retrying.
            if (saved) stopListeners.remove(callId, listener)
        }
        if (saved) {
            // The kick runs off the retry thread so a slow send never delays the next retry tick.
            background {
                runCatching {
                    cutoffs.kick(line)
                    uploads.kick()
                }
            }
        }
    }

    internal fun keepStop(cutoff: StopCutoff, listener: StopListener) {
        // The kick only wakes the retry executor; the outcome arrives
        // through the listener.
        cutoffs.publish(cutoff)
        // PENDING is delivered before the listener is registered, so the retry thread cannot
        // report SAVED or UNSAVED ahead of it.
        listener.changed(StopState.PENDING)
        stopListeners[cutoff.callId] = listener
        // An immediate retry instead of waiting for the next 200 ms tick.
        stopRetry.execute { retryStops() }
    }

    override fun stopWithoutRecording(
        clock: CallClock, peerId: String, atEpochMs: Long, atElapsedMs: Long,
        observation: CallObservation?, listener: StopListener,
    ) = stopWithoutRecording(clock, peerId, atEpochMs, atElapsedMs, observation, StopPlacement(newStopId()), listener)

    override fun stopWithoutRecording(
        clock: CallClock, peerId: String, atEpochMs: Long, atElapsedMs: Long,
        observation: CallObservation?, placement: StopPlacement,
        listener: StopListener,
    ) {
        // The measurement folds into the cutoff before publish: the given
        // placement when it carries both values, else the sampled clock
        // mapping, resolved to absolute instants here.
        val cutSeconds = maxOf(0.0, (atElapsedMs - clock.startElapsedMs) / 1000.0)
        val clockMapping = observation?.serverNowSeconds?.let { serverNow ->
            ClockMapping.sample(
                (observation.sentElapsedMs - clock.startElapsedMs) / 1000.0,
                (observation.receivedElapsedMs - clock.startElapsedMs) / 1000.0,
                serverNow,
            )
        }
        // Both placement values must be present; one alone falls back to the sampled mapping for
        // both, so time and uncertainty always come from the same source.
        val placed = placement.serverAt != null && placement.uncertainty != null
        val cutoff = StopCutoff(
            callId = clock.callId, peerId = peerId,
            at = clock.startWallMs / 1000.0 + cutSeconds,
            seconds = cutSeconds,
            serverAt = if (placed) placement.serverAt else clockMapping?.serverTime(cutSeconds),
            uncertainty = if (placed) placement.uncertainty else clockMapping?.uncertainty,
            agreementId = observation?.myAgreementId,
            stopId = placement.stopId,
        )
        keepStop(cutoff, listener)
    }

    /** One attempt; a failure retries the whole report two seconds later. */
    private fun reportAttempt(callId: String, kind: String, detail: String) {
        try {
            support.report(callId, kind, detail)
        } catch (_: Exception) {
            // The retry goes through report, so it again runs on a helper thread rather than the
            // retry thread.
            stopRetry.schedule({ report(callId, kind, detail) }, 2, TimeUnit.SECONDS)
        }
    }

    /** Support is best-effort and runs on a helper thread, never the caller's. */
    internal fun report(callId: String, kind: String, detail: String) =
        background { reportAttempt(callId, kind, detail) }

    // ---- Boot recovery. ----

    override fun recoverInterrupted() {
        // Off the caller's thread: folder scans and cutoff work are real IO.
        Thread({ recoverNow() }, "record-recovery").apply { isDaemon = true }.start()
    }

    /**
     * The synchronous sweep. Each folder is claimed under a recovery [Claim]
     * before anything looks at it; a folder another claim holds is skipped.
     * Returns the ids whose recovery wrote a manifest.
     */
    fun recoverNow(now: Instant = Instant.now(), kick: Boolean = true): List<String> {
        // Serialized: one sweep at a time, kicks included.
        val revived = mutableListOf<String>()
        // The sweep and its kicks run under one lock, so two passes never inspect the same folders
        // at once.
        synchronized(recovery) {
        // Folders are taken in name order.
        root.listFiles { f -> f.isDirectory }?.sortedBy { it.name }?.forEach { dir ->
            val claim = Claim(call = false)
            // A folder some live call, bind or other pass already holds is skipped, not waited on.
            if (owned.putIfAbsent(dir.name, claim) != null) return@forEach
            // Residue of killed finalizers goes first, before inspection
            // reads files.
            try {
                // Leftovers are cleaned while the claim is held, so no bind can start writing into
                // the folder during cleanup.
                Mp4Trim.cleanLeftovers(dir)
                if (!RecordRecovery.needsRecovery(dir)) return@forEach
                // The claim may have been replaced by a bind after the cleanup ran; if so, the
                // folder now belongs to that call and recovery must not touch it.
                if (owned[dir.name] !== claim) return@forEach
                // A failure on one folder is logged and the sweep moves on to the next.
                runCatching {
                    val outcome = RecordRecovery.recover(dir, cutoffs, now)
                    log("record recovered ${outcome.callId}: ${outcome.notes.joinToString("; ")}")
                    if (outcome.manifest != null) revived.add(outcome.callId)
                }.onFailure {
                    log("record recovery ${dir.name} FAILED ${it.javaClass.simpleName}: ${it.message}")
                }
            } finally {
                // The claim is released whatever the pass did.
                owned.remove(dir.name, claim)
            }
        }
        // Announced after every folder has been released, whether or not any was recovered.
        UnsentCalls.announce()
        // Cutoffs waiting on disk, including any this pass queued, are sent now.
        cutoffs.kick(line)
        // Uploads are kicked only when something is waiting, failed or newly revived; a caller can
        // turn the kick off.
        if (kick && (revived.isNotEmpty() || cutoffs.waiting.isNotEmpty()
                || UploadFolder.waiting(root).isNotEmpty()
                || UploadFolder.awaitingArchive(root).isNotEmpty()
                // Failed folders are retried on the same kick.
                || UploadFolder.failed(root).isNotEmpty())
        ) {
            uploads.kick()
        }
        }
        return revived
    }

    // ---- Internal machinery the session calls back into. ----

    internal fun background(block: () -> Unit) {
        // The helper pool, not the finisher lane, so a kick never waits
        // behind a session's finish.
        helpers.execute(block)
    }

    /**
     * The bind half of [begin]'s claim atom: binds [session] to [newId]
     * under [claim]. Refused when a call holds the id, when a recovery holds
     * a folder with a call's journal or record in it, or when another
     * session is already registered at the id.
     */
    internal fun takeId(newId: String, session: RecordingSession, claim: Claim): Boolean {
        val refusal = takeClaim(newId, claim) {
            log("record $newId: a recovery inspecting the folder (no call's record in it) gave way to the bind")
        }
        if (refusal != null) return false
        // The claim is taken before the registry row; a second session at the id is refused even
        // when the claim succeeded.
        val already = sessions.putIfAbsent(newId, session)
        if (already != null) {
            // Another session holds the id: this attempt never binds beside
            // it, and the claim just taken is given back.
            owned.remove(newId, claim)
            return false
        }
        return true
    }

    internal fun giveBackId(newId: String, session: RecordingSession, claim: Claim) {
        sessions.remove(newId, session)
        owned.remove(newId, claim)
    }

    /** Both the registry row and the claim are removed only if they are still this session's. */
    internal fun releaseOld(oldId: String, session: RecordingSession, claim: Claim) {
        sessions.remove(oldId, session)
        owned.remove(oldId, claim)
    }

    /**
     * The teardown: the registry entry and the folder claim leave together,
     * each removed only if it is still the caller's [session] and [claim].
     */
    internal fun forget(callId: String, session: RecordingSession, claim: Claim) {
        try {
            // The claim is released in finally, so a throw from the registry removal still frees
            // the folder.
            sessions.remove(callId, session)
        } finally {
            owned.remove(callId, claim)
        }
        UnsentCalls.announce()
    }

    internal fun runFinish(callId: String, block: () -> Unit) {
        // The slot is taken on the caller's thread before the finish is queued, so a waiter sees
        // it as in flight at once.
        inFlight.begin()
        // The slot taken above is released when the finish has run, whatever
        // it threw.
        val runnable = Runnable {
            try {
                block()
            } catch (t: Throwable) {
                runCatching { log("record finish $callId: ${t.javaClass.simpleName}: ${t.message}") }
            }
            // Reached after any throw from block, since that is caught just above.
            inFlight.end()
        }
        try {
            // A rejected submission, for example from a shut-down pool, falls through to the
            // fallbacks below.
            finisher.execute(runnable)
        } catch (t: Throwable) {
            runCatching {
                log(
                    "record finish $callId: the finisher could not take it " +
                        "(${t.javaClass.simpleName}); closing on its own thread",
                )
            }
            try {
                // One detached worker instead of the caller. If even the
                // thread cannot start, closing inline is the last resort.
                Thread(runnable, "record-finish-fallback").apply { isDaemon = true }.start()
            } catch (_: Throwable) {
                // Closing inline blocks the caller but still runs block and releases the in-flight
                // slot.
                runnable.run()
            }
        }
    }

    /** The collaborators the packaged [RecordingSession] closes over. */
    internal val env: Env
        get() = Env(
            clock = clock,
            sinks = sinks,
            uploads = uploads,
            cutoffs = cutoffs,
            line = line,
            log = log,
            journalEveryMs = journalEveryMs,
            fragmentMs = fragmentMs,
            recorders = recorders,
            timers = timers,
            finishTimeoutMs = finishTimeoutMs,
            writeJournal = writeJournal,
        )

    /** Everything [RecordingSession] needs from its recorder, as one injectable bag. */
    class Env(
        val clock: ProbeClock,
        val sinks: SinkFactory,
        val uploads: UploadKick,
        val cutoffs: CutoffQueue,
        val line: SwitchboardLine,
        val log: (String) -> Unit,
        val journalEveryMs: Long,
        val fragmentMs: Long,
        val recorders: RecorderMaker,
        /** Factory for a timer executor. */
        val timers: () -> ScheduledExecutorService,
        val finishTimeoutMs: Long,
        val writeJournal: (File, String) -> Unit,
    )

    companion object {
        const val FINISH_TIMEOUT_MS = 20_000L
        /** Default fragment length. */
        const val FRAGMENT_MS = 500L
        /**
         * The folder-name form ('[\w-]{1,100}'), enforced at begin so a call
         * id can never carry a path component into a folder name.
         */
        internal val SAFE_ID = Regex("[\\w-]{1,100}")

        /** A fresh random id for a stop placement. */
        internal fun newStopId(): String {
            return UUID.randomUUID().toString()
        }
    }
}
