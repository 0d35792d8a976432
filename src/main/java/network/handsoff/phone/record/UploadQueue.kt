package network.handsoff.phone.record

import java.io.File
import java.io.IOException

/**
 * The pass that sends one machine's finished recordings to the switchboard, and
 * thereby to the Mac.
 *
 * Two loops run in that one pass, under one lock, so that neither sees the
 * other's work half done.
 *
 * The first takes the recordings, and their traces, that have not yet been sent
 * and sends them.
 *
 * The second takes the recordings that *have* been sent and asks whether the Mac
 * still holds each. What it finds has to go again is sent in the same pass.
 *
 * It does none of the deciding itself: whether a recording is cut yet is the gate's
 * to say, whether it is uploaded is the upload folder's.
 *
 * What it does leave to its caller is where else a file may be owned.
 * [UploadQueue.run] skips a file held by another rider — recovery, say — and
 * whoever started the work finishes it.
 */
class UploadQueue(
    /** The machine's Stops. The gate reads their times; this is what a pass kicks. */
    private val stops: CutoffQueue,
    private val log: (String) -> Unit = {},
    /** How long must pass before the Mac is asked again about the same recording. */
    private val askGapMs: Long = 0,
    private val nowMs: () -> Long = System::currentTimeMillis,
    /** With [supportAfterPasses], tells [StopGate.noteHold] when a hold is taken to support. */
    private val supportAfterMs: Long = StopGate.SUPPORT_AFTER_MS,
    /** With [supportAfterMs], tells [StopGate.noteHold] when a hold is taken to support. */
    private val supportAfterPasses: Int = StopGate.SUPPORT_AFTER_PASSES,
) {
    // Keyed by recording name, stamped when the Mac was last asked about it. It lives as long as
    // this queue and is only touched inside the lock.
    private val asked = HashMap<String, Long>()
    /**
     * @param beforeAll runs inside the lock, before anything else in the pass —
     * recovery's settle. An error out of it is logged and does not stop the sends.
     * @param onStuck runs when a recording has been held long enough to be taken to
     * support. It gets the recording's own name and the reason.
     */
    fun run(
        calls: File,
        uploader: Uploader,
        personId: () -> String?,
        cutoffs: CutoffReader,
        sender: CutoffSender?,
        beforeAll: () -> Unit = {},
        onStuck: (name: String, why: String) -> Unit = { _, _ -> },
        owned: (name: String) -> Boolean = { false },
        /** Asked fresh for every upload, never cached beyond one. */
        destination: () -> String? = { null },
    ): Result = synchronized(LOCK) {
        // A failure in recovery's settle must not cost the pass its sends, so it is caught and
        // logged here.
        runCatching(beforeAll).onFailure { e ->
            log("upload: recovery before the pass: ${e.javaClass.simpleName}: ${e.message}")
        }
        // Carry the machine's Stops to the Mac before any recording is judged.
        sender?.let { stops.kick(it) }

        // What went out this pass, what is held, and which traces the switchboard
        // has held or refused for good.
        val sent = mutableListOf<String>()
        val held = mutableListOf<String>()
        val givenUp = HashSet<String>()
        loop@ for (trace in TraceUpload.waiting(calls)) {
            if (owned(trace.name)) continue
            // Without a signed-in identity no trace can go, so the whole trace loop stops rather
            // than skipping one trace.
            val me = personId() ?: break
            if (me.isEmpty()) break
            try {
                TraceUpload.upload(trace, uploader, me, destination())
                log("upload: ${trace.name} trace accepted by the switchboard")
            } catch (e: Throwable) {
                log("upload: ${trace.name} trace not sent: ${e.javaClass.simpleName}: ${e.message}")
                // These traces are not reported as waiting at the end of the pass.
                if (e is UploadError.Held || (e is UploadError.Refused && e.status != 0)) {
                    // A hold, or a refusal with a real status, is remembered so the trace is left
                    // out of the waiting list this pass returns.
                    trace.name.also { givenUp += it }
                }
                // A give-up or an I/O error is taken to mean the link is down, so the remaining
                // traces are not tried.
                if (e is UploadError.GaveUp || e is IOException) break@loop
            }
        }
        // Files another rider owns are left to it.
        val sweep = UploadFolder.waiting(calls).filterNot { owned(it.name) }
        // New recordings go first, so a recording the Mac turns back below is sent after them
        // within the same lock.
        sendWaiting(uploader, personId, held, sent, destination, cutoffs, onStuck, sweep)
        // What already went out is checked against the Mac; what has to go again
        // is sent below.
        val sweeping = UploadFolder.awaitingArchive(calls).filterNot { owned(it.name) }
        val archive = sweeping.filter { f ->
            if (CaptureUploadGate.applies(f))
                try {
                    CaptureUploadGate.check(
                        f,
                        uploader,
                        personId(),
                        destination(),
                    )
                } catch (e: UploadError.Held) {
                    held += f.name
                    return@filter false
                }
            // A Stop hold is only logged here, because the recording has already gone out.
            when (val v = StopGate.check(f, stops, cutoffs)) {
                is StopGate.Verdict.Hold -> log("upload: ${f.name} (sent) not cut here yet: ${v.why}")
                is StopGate.Verdict.Go -> {
                    // A hold is only logged here; the Mac is still asked.
                }
            }
            // Cooldown by when the Mac was last asked about this recording.
            val now = nowMs()
            // A name never asked counts as asked at zero, so with the default gap of zero every
            // sent recording is asked on every pass.
            if (now - (asked[f.name] ?: 0L) < askGapMs) return@filter false
            // The stamp is set before the identity check below, so a pass without identity still
            // waits out the gap.
            asked[f.name] = now
            // Absent identity is not "the Mac no longer has it": keep the
            // recording here until this phone can truthfully name its owner.
            val me = personId()?.takeIf { it.isNotEmpty() } ?: run {
                UploadVisibility.note(f, "identity-unavailable")
                return@filter false
            }
            when (UploadFolder.archiveOutcome(f, uploader, me, destination())) {
                UploadFolder.ArchiveOutcome.ARCHIVED -> {
                    log("upload: ${f.name} is with Robin's Mac, the audio is deleted here")
                    false
                }
                // Only recordings the Mac wants again pass the filter and go to the second send.
                UploadFolder.ArchiveOutcome.SEND_AGAIN -> true
                UploadFolder.ArchiveOutcome.KEPT -> false
            }
        }
        sendWaiting(uploader, personId, held, sent, destination, cutoffs, onStuck, archive)
        val waitingCalls = UploadFolder.waiting(calls).map { it.name }
        val waitingTraces = TraceUpload.waiting(calls).map { it.name }.filterNot { it in givenUp }
        // Waiting is read again from the folders after both loops, so it reflects what this pass
        // sent and what it sent again.
        return@synchronized Result(
            sent,
            (waitingCalls + waitingTraces).distinct(),
            UploadFolder.awaitingArchive(calls).map { it.name },
            stopsWaiting = stops.waiting.size,
            held = held,
        )
    }
    class Result(
        val sent: List<String>,
        val waiting: List<String>,
        val awaitingMac: List<String>,
        val stopsWaiting: Int = 0,
        val held: List<String> = emptyList(),
    )
    /**
     * Send whatever in [files] is allowed to leave. A recording the gate holds is
     * not sent in this pass.
     */
    private fun sendWaiting(
        uploader: Uploader,
        personId: () -> String?,
        held: MutableList<String>,
        sent: MutableList<String>,
        destination: () -> String?,
        reader: CutoffReader,
        onStuck: (String, String) -> Unit,
        files: Collection<File>,
    ) {
        for (f in files) {
            if (CaptureUploadGate.applies(f))
                try {
                    CaptureUploadGate.check(f, uploader, personId(), destination())
                } catch (e: UploadError.Held) {
                    held += f.name
                    continue
                }
            // The Go verdict yields the cleared token that goes with the upload.
            val cutoff = when (val v = StopGate.check(f, stops, reader)) {
                is StopGate.Verdict.Hold -> {
                    held += f.name
                    log("upload: ${f.name} held: ${v.why}")
                    // With no identity the hold is not counted toward support, so signing out
                    // cannot push a recording to support.
                    when (personId()) {
                        null, "" -> {
                            UploadVisibility.note(f, "identity-unavailable")
                            continue
                        }
                    }
                    // A hold counts toward support only once it passes the time or pass
                    // thresholds. Until then the recording is simply skipped.
                    if (!StopGate.noteHold(f, v, nowMs(), supportAfterMs, supportAfterPasses)) continue
                    UploadFolder.markFailed(f, IOException("held for a Stop: ${v.why}"))
                    // A support request that cannot be saved is logged; the pass goes on.
                    runCatching {
                        onStuck(f.name, v.why)
                        StopGate.supportQueued(f, nowMs())
                    }.onFailure { log("upload: ${f.name}: support request not saved: ${it.javaClass.simpleName}: ${it.message}") }
                    log("upload: ${f.name} is held for good until its cut succeeds: support enqueue attempted")
                    continue
                }
                is StopGate.Verdict.Go -> {
                    val token = v.cleared
                    // A cleared hold is dropped so that a later hold starts its count again.
                    StopGate.clearHold(f)
                    token
                }
            }
            val me = personId()?.takeIf { it.isNotEmpty() } ?: run {
                UploadVisibility.note(f, "identity-unavailable")
                log("upload: ${f.name} waits: this phone is not signed in")
                continue
            }
            // The identity note is resolved only once a name is in hand, just before the upload.
            UploadVisibility.resolved(f, "identity-unavailable")
            try {
                val r = UploadFolder.upload(f, uploader, me, cutoff, destination())
                when (r) {
                    UploadFolder.Settled.SENT -> {
                        sent += f.name
                        log("upload: ${f.name} accepted by the switchboard")
                        TraceUpload.afterAudio(f)
                    }
                    UploadFolder.Settled.NO_AUDIO ->
                        log("upload: ${f.name} has no voice left to send; the switchboard holds none of it")
                }
            } catch (e: Throwable) {
                log("upload: ${f.name} not sent: ${e.javaClass.simpleName}: ${e.message}")
                // Only failures the upload folder shows are marked.
                if (UploadFolder.shows(e)) UploadFolder.markFailed(f, e)
            }
        }
    }


    // The lock is shared by every instance, so two queues never run a pass at once in this
    // process.
    companion object { private val LOCK = Any() }
}
