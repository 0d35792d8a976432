package network.handsoff.phone

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * The one call's recording. Two tracks: me.mp4 (what this phone sent) and
 * them-as-heard.mp4 (what this phone received), written as fragmented AAC mp4.
 *
 * While the call runs, a journal (call.open.json) sits in the folder. Finishing
 * writes call.json when anything was kept; when both files came out empty no
 * call.json is written, because it would describe a recording that does not
 * exist.
 */
class CallRecording private constructor(
    private val callId: String,
    private val folder: File,
    private val startWallMs: Long,
    startElapsedMs: Long,
    private val fragmentMs: Long,
    private val log: (String) -> Unit,
) {
    private var journal = CallJournal(
        callId = callId,
        personId = "p3-test-phone",
        name = null,
        peerId = "p3-test-far-end",
        peerName = "far end (P3 test)",
        startedAtMs = startWallMs,
        fragmentMs = fragmentMs,
        consentWordsVersion = 2,
        consentAgreedAt = P3.TEST_CONSENT_AGREED_AT,
    )

    // The queues: encode/mux never happens on a capture thread.
    private val me = QueuedRecorder(
        AacMp4Sink(File(folder, "me.mp4"), fragmentMs, log) { d ->
            first(true, d)
        },
        name = "p3-writer-me",
    )
    private val them = QueuedRecorder(
        AacMp4Sink(File(folder, "them-as-heard.mp4"), fragmentMs, log) { d ->
            first(false, d)
        },
        name = "p3-writer-them",
    )

    // Each tap gets its own clock, both started at the same elapsed time.
    val meTap = VoiceTap(ChunkClock(startElapsedMs), me)
    val themTap = VoiceTap(ChunkClock(startElapsedMs), them)

    // Where each stream's first sound lands inside its file. Written into the
    // journal the moment it is known, so a crash later still recovers it.
    private fun first(me: Boolean, t: Double) = synchronized(this) {
        // Both writer threads may report their first sound at once, and the lock keeps one copy
        // from overwriting the other's field.
        journal = if (me) journal.copy(meFirstSeconds = t) else journal.copy(themFirstSeconds = t)
        CallManifest.writeAtomically(folder, "call.open.json", journal.toJson())
    }

    fun setMicPaused(paused: Boolean) {
        if (paused) me.pause() else me.resume()
    }

    fun status(): String {
        fun q(name: String, r: QueuedRecorder) =
            "$name frames=${r.framesWritten} dropped=${r.droppedBuffers} queued=${r.queued}"
        return q("me", me) + "; " + q("them", them)
    }

    /**
     * Stop, drain, finalize, write the manifest. Off the UI thread (the encoders
     * flush). Returns null when already finished or when nothing was kept.
     */
    fun finish(): CallManifest? {
        synchronized(this) {
            if (finished) return null
            // The flag flips under the same lock as the check, so a second caller returns null and
            // only one thread ever runs doFinish, even when finish and finishAsync race.
            finished = true
        }
        return doFinish()
    }

    /**
     * This is read without the lock elsewhere, so it is volatile, and finish sets it only inside
     * synchronized.
     */
    @Volatile
    private var finished = false

    private fun doFinish(): CallManifest? {
        val endedAt = Instant.now()
        // Both writers are drained before the folder is released below, so recovery never sees a
        // track still being written.
        val mine = me.finish()
        val theirs = them.finish()
        // No longer open: the recovery pass may look at this folder from now on.
        openCalls.remove(callId)

        val consent = P3.testConsent()
        // The far end's consent only covers a track that actually holds their audio.
        val peerConsent: ConsentInterval? = if (theirs.framesWritten > 0L) consent else null

        val built = CallManifest.build(
            folder = folder,
            callId = callId,
            personId = journal.personId,
            name = journal.name,
            peerId = journal.peerId,
            peerName = journal.peerName,
            language = null,
            startedAt = Instant.ofEpochMilli(startWallMs),
            endedAt = endedAt,
            consent = consent,
            peerConsent = peerConsent,
            recorded = listOf(
                CallManifest.Companion.Recorded("me.mp4", journal.personId, "me", mine),
                CallManifest.Companion.Recorded("them-as-heard.mp4", journal.peerId, "them-as-heard", theirs),
            ),
        )
        log(
            "p3 finished $callId me frames=${mine.framesWritten} dropped=${mine.dropped} " +
                "refused=${mine.refused} failed=${mine.failed}; them frames=${theirs.framesWritten} " +
                "dropped=${theirs.dropped} refused=${theirs.refused} failed=${theirs.failed}; " +
                "tracks=${built.tracks.size}",
        )
        // This happens when the manifest lists no files, such as when both tracks produced zero
        // frames.
        if (built.files.isEmpty()) {
            // Nothing kept: a call.json would describe files that do not exist.
            // call.open.json stays; the next recovery pass decides what survived.
            log("p3 $callId: nothing was kept, no call.json (the iPhone writes none either)")
            return null
        }
        CallManifest.writeAtomically(folder, "call.json", built.toJson())
        // This is deleted only after call.json is in place, so a crash between the two leaves both
        // files, and needsRecovery then returns false.
        File(folder, "call.open.json").delete()
        return built
    }

    companion object {
        /**
         * These are the ids of calls whose writers may still be running, shared by every recording
         * in the process.
         */
        private val openCalls: MutableSet<String> = ConcurrentHashMap.newKeySet()
        /**
         * A single thread runs finishes and recovery passes one after another, so a recovery never
         * overlaps a finish queued before it.
         */
        private val finisher = Executors.newSingleThreadExecutor { r ->
            Thread(r, "p3-finish").apply { isDaemon = true }
        }

        /** Finishes still running on the finisher thread. */
        val inFlight = InFlight()

        fun callsRoot(context: Context): File = File(context.noBackupFilesDir, "calls")

        fun start(
            context: Context,
            callId: String,
            fragmentMs: Long,
            log: (String) -> Unit,
        ): CallRecording? {
            // What the pipeline stores stays behind a debug-only switch.
            check(BuildConfig.DEBUG) { "P3 recording is debug-only" }

            val root = File(context.noBackupFilesDir, "calls")
            if (!root.exists()) root.mkdirs()

            val folder = File(root, callId)
            folder.mkdirs()
            // The wall clock stamps the manifest, and the elapsed clock drives the chunk clocks so
            // that a change to the wall clock does not shift audio timing.
            val rec = CallRecording(callId, folder, System.currentTimeMillis(), SystemClock.elapsedRealtime(), fragmentMs, log)

            // The journal write can throw, so it happens before the call is
            // marked open.
            val write = try {
                CallManifest.writeAtomically(folder, "call.open.json", rec.journal.toJson())
                true
            } catch (e: Throwable) {
                log("call.open.json write failed: ${e.javaClass.simpleName}: ${e.message}")
                false
            }
            // If the journal write fails, the call is never marked open, and the caller gets null
            // rather than a recording that a crash could not recover.
            if (!write) return null

            // The journal already exists at this point, so any folder listed in openCalls can be
            // recovered.
            openCalls.add(callId)
            return rec
        }

        fun finishAsync(rec: CallRecording, log: (String) -> Unit) {
            if (!BuildConfig.DEBUG) return
            finisher.execute { finishOrReport(rec, log) }
        }

        fun recoverAll(context: Context, log: (String) -> Unit) {
            if (!BuildConfig.DEBUG) return
            finisher.execute { recoverAllPass(context, log) }
        }

        private fun finishOrReport(rec: CallRecording, log: (String) -> Unit) {
            try {
                rec.finish()
            } catch (e: Throwable) {
                log("p3 finish ${rec.callId}: ${e.javaClass.simpleName}: ${e.message}")
            } finally {
                // This runs even when finish throws, so the inFlight count always comes back down.
                inFlight.end()
            }
        }

        private fun recoverAllPass(context: Context, log: (String) -> Unit) {
            val root = callsRoot(context)
            // Folders are sorted by name so each pass visits them in the same order, and a missing
            // root yields an empty list instead of null.
            for (dir in root.listFiles { f -> f.isDirectory }.orEmpty().sortedBy { it.name }) {
                // A call that is still open owns its folder.
                if (dir.name in openCalls) continue
                if (!CallRecovery.needsRecovery(dir)) continue
                try {
                    val outcome = CallRecovery.recover(dir, Instant.now())
                    val detail = outcome.manifest?.tracks?.joinToString(",") { "${it.file}:${"%.3f".format(it.endSeconds)}s" } ?: "none"
                    log("p3 recovered ${outcome.callId}: tracks=$detail; ${outcome.notes.joinToString("; ")}")
                } catch (e: Throwable) {
                    log("p3 recovery ${dir.name} FAILED ${e.javaClass.simpleName}: ${e.message}")
                }
            }
            log("p3 recovery pass done")
        }
    }
}
