package network.handsoff.phone.record

import java.io.File
import java.time.Instant
import kotlin.math.max
import network.handsoff.phone.CallManifest
import network.handsoff.phone.RecordingSummary
import network.handsoff.phone.Recovered

/**
 * Closes a call whose process ended before its manifest was written
 * (APP_KILLED_RECOVERED).
 *
 * One synchronized section decides and runs: a folder that already holds a
 * manifest is reported as already recovered; any other folder is closed from
 * its journal and its voice files.
 */
object RecordRecovery {

    /** Serializes whole recoveries and [exclusive] blocks against each other. */
    private val LOCK = Any()

    /**
     * Runs [block] under the same lock as [recover], so no recovery runs
     * while it executes.
     */
    fun <T> exclusive(block: () -> T): T = synchronized(LOCK) { block() }

    /** An open record, but no `call.json`. */
    fun needsRecovery(folder: File): Boolean =
        File(folder, "record.open.json").exists() && !File(folder, "call.json").exists()

    /**
     * @param cutoffs the Stop queue: a Stop held in the journal is recorded
     *   there, and an earlier Stop found there is applied before closing.
     * @param scan the scan per voice file; injected so the tests can make one
     *   fail.
     * @param isolate when set, a voice file whose scan throws is left out of
     *   the call and listed in [Outcome.omitted] instead of failing the
     *   recovery, and an unreadable journal is not traced.
     */
    fun recover(
        folder: File,
        cutoffs: CutoffQueue?,
        now: Instant,
        scan: (File) -> CallCloser.Scanned? = CallCloser::scanAndRepair,
        isolate: Boolean = false,
    ): Outcome = synchronized(LOCK) {
        if (File(folder, "call.json").exists()) {
            // This check sits inside the lock, so a folder closed by a concurrent caller is
            // reported rather than closed twice.
            return@synchronized Outcome(folder.name, UploadFolder.readManifest(folder), listOf("already recovered"))
        }
        val outcome = try {
            recoverOnce(folder, cutoffs, now, scan, isolate)
        } catch (t: Throwable) {
            // The folder is marked pending with whatever journal is still
            // readable, and the failure goes on to the caller.
            val journal = runCatching { RecordJournal.read(folder) }.getOrNull()
            SalvagePending.record(
                folder,
                "${t.javaClass.simpleName}: ${t.message}",
                journal,
                now.toEpochMilli(),
            )
            // The pending mark is written before the rethrow, so a later pass still finds this
            // folder.
            throw t
        }
        // A kept manifest or a closed-with-nothing result both clear the pending mark. Only an
        // unreadable journal leaves the folder pending.
        if (outcome.manifest != null) {
            SalvagePending.clear(folder)
        } else if (outcome.notes.contains(JOURNAL_UNREADABLE)) {
            // Left pending so a later pass reads the journal again.
            SalvagePending.record(folder, "record.open.json: unreadable", null, now.toEpochMilli())
        } else {
            SalvagePending.clear(folder)
        }
        outcome
    }

    /**
     * Finishes a rebinding the journal records but the folder name does not
     * show yet: [dir] is renamed to the bound id, or merged into an existing
     * folder of that id that accepts it.
     *
     * Returns the folder to continue working in: the renamed or merged-into
     * one, or [dir] itself when the id is not a plain name or the rebinding
     * does not succeed.
     */
    internal fun completeBind(dir: File): File {
        val journal = RecordJournal.read(dir) ?: return dir
        val bound = journal.boundCallId ?: return dir
        if (bound == dir.name) return dir
        // Only a plain name of at most 100 word characters or dashes becomes
        // a path; anything else leaves this call where it is.
        if (!Regex("[\\w-]{1,100}").matches(bound)) return dir
        val target = File(dir.parentFile, bound)
        return if (!target.exists()) {
            // A failed rename leaves the call in its old folder under its old name.
            if (dir.renameTo(target)) target else dir
        } else {
            // A call already bound to the id: this folder joins it only if
            // that folder accepts it.
            if (BindFolder.accepts(target, dir, true) && BindFolder.merge(dir, target)) target else dir
        }
    }

    /**
     * A closed call's outcome, for the lane that commissioned it.
     *
     * @property manifest what was kept; null when nothing was kept or the
     *   journal could not be read.
     * @property notes everything worth knowing about this recovery, in order.
     * @property omitted the voice files whose scan failed and of which
     *   nothing was kept.
     */
    class Outcome(
        val callId: String,
        val manifest: CallManifest?,
        val notes: List<String>,
        val omitted: List<String> = emptyList(),
    )

    /** The note for a journal that could not be read. */
    private const val JOURNAL_UNREADABLE = "journal unreadable"

    private fun recoverOnce(
        dir: File,
        cutoffs: CutoffQueue?,
        now: Instant,
        scan: (File) -> CallCloser.Scanned?,
        isolate: Boolean,
    ): Outcome {
        // Rebinding first: everything below is about the call under its
        // bound id.
        val dir = completeBind(dir)
        // Leftovers are cleaned before any voice file is checked or scanned, so they are neither
        // counted as present nor scanned.
        Mp4Trim.cleanLeftovers(dir)
        val callId = dir.name
        val notes = mutableListOf<String>()
        // This is the list of voice files before scanning. It is compared after closing to see
        // which ones were removed.
        val audioPresent = RecordFiles.AUDIO.filter { File(dir, it).exists() }
        val readRecord = RecordJournal.read(dir)
        if (readRecord == null) {
            notes += JOURNAL_UNREADABLE
            if (!isolate) {
                RecoveryTrace.note(
                    dir,
                    mapOf("outcome" to "retry", "why" to "record.open.json: unreadable"),
                    emptyMap(),
                )
            }
            // With no journal nothing is closed and the folder is left as it is for a later pass.
            return Outcome(callId, null, notes)
        }
        var record = readRecord.copy(callId)
        // A Stop the journal holds is recorded in the queue as well.
        if (cutoffs != null && (record.stopUntil != null)) {
            cutoffs.record(
                StopCutoff(
                    callId, record.peerId, record.clockStartEpoch + record.stopUntil!!, record.stopUntil!!,
                    record.clock?.serverTime(record.stopUntil!!), record.clock?.uncertainty,
                    record.stopAgreementId,
                ),
            )
        }
        val stopCutoff = cutoffs?.entry(callId)?.cutoff
        // This is an empty string when neither the journal nor the queue holds a Stop.
        var stopFrom = if (record.stopUntil != null) "journal" else ""
        // An earlier Stop in the queue wins over the journal's.
        if (stopCutoff != null) {
            // The queue's Stop replaces the journal's only when it is earlier, or when the journal
            // has none. A later queued Stop never moves the cut back.
            if (record.stopUntil == null || stopCutoff.seconds < record.stopUntil!!) {
                record = record.copy(
                    stopUntil = stopCutoff.seconds,
                    // The journal's revoke time is kept when it has one;
                    // otherwise the time the Stop was queued.
                    stopRevokedAtMs = record.stopRevokedAtMs
                        ?: Math.round(stopCutoff.at * 1000.0),
                )
                stopFrom = "queue"
                notes += "the Stop at ${"%.3f".format(stopCutoff.seconds)} s was found in the Stop queue, not in the journal"
            }
        }

        val cutBytes = linkedMapOf<String, Long>()
        val omitted = mutableListOf<String>()
        // Isolated, a voice file whose scan throws is left out instead of
        // failing the whole recovery.
        val scanFile: (File) -> CallCloser.Scanned? = if (!isolate) {
            scan
        } else {
            { f ->
                try {
                    scan(f)
                } catch (e: Exception) {
                    // The file's name goes into both omitted and the notes, and the voice is
                    // treated as having nothing whole.
                    omitted += f.name
                    notes += "${f.name}: could not be read (${e.javaClass.simpleName}: ${e.message}); none of it is kept in this call, the original is kept apart"
                    null
                }
            }
        }

        // Where a voice may count as sound from: from the start when neither
        // a probe nor an opened conversation is recorded, otherwise not
        // before the conversation opened. With a capture the mic counts from
        // just after the start.
        val noOpening = if (record.probe.isEmpty() && record.conversationOpenedAt == null) 0.0 else Double.POSITIVE_INFINITY
        // With a capture the mic counts from 0.01 s. Otherwise it counts from the opened
        // conversation, or from the start when there is neither a probe nor an opening.
        val meFrom = if (record.capture != null) 0.01 else record.conversationOpenedAt ?: noOpening
        val me = voice(
            dir, "me.mp4", record.me, meFrom,
            record, notes, cutBytes, scanFile,
        )
        val them = voice(
            dir, "them-as-heard.mp4", record.them, record.farFrom ?: noOpening,
            record, notes, cutBytes, scanFile,
        )
        // Only a voice with a capture carries endSeconds, so without one both voices count as
        // ending at 0 and endedAt falls back to the start time.
        val lastSecond = listOfNotNull(me, them).maxOfOrNull { it.endSeconds ?: 0.0 } ?: 0.0

        val snapshotAt = record.snapshotSeconds.let { "%.1f".format(it) }
        val disclaimer = "the app's process ended before the call's manifest was written; coverage and drop counts are as of call-second $snapshotAt (the last snapshot), and what the files hold after it is listed as one stretch"

        val recovered = Recovered(now, disclaimer, cutBytes, notes.toList())
        // The end is the start plus the last voice's end, rounded to the millisecond. For example,
        // 1000 ms and 12.3456 s give 13346 ms.
        val endedAt = Instant.ofEpochMilli(record.startedAtMs + Math.round(lastSecond * 1000.0))
        val closed = CallCloser.close(dir, record, me, them, endedAt, "APP_KILLED_RECOVERED", recovered)
        notes += closed.notes
        // Nothing kept: say so instead of returning a silent null.
        if (closed.manifest == null) notes += "nothing readable"

        // One final trace line for the recovered call.
        val kept = closed.manifest?.files?.keys?.sorted() ?: emptyList()
        val missing = listOfNotNull(
            if (record.clock == null) "clock" else null,
            if ("them-as-heard.mp4" in audioPresent && record.farFrom == null) "peerConsent" else null,
        )
        // These are voice files that were present before closing but are gone after it, so the
        // close removed them.
        val omittedKinds = audioPresent.filter { !File(dir, it).exists() }
        RecoveryTrace.note(
            dir,
            mapOf(
                "outcome" to (if (closed.manifest == null) "nothing-kept" else "recovered"),
                "kept" to kept.joinToString(","),
                "cutBytes" to cutBytes.entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${it.value}" },
                "missing" to missing.joinToString(","),
                "stopFrom" to stopFrom,
            ),
            omittedKinds.associateWith {
                // A file removed for lacking a complete fragment says so;
                // any other file that is gone is reported as not kept.
                if (it + ": no complete fragment, removed" in notes) "no complete fragment, removed"
                else "nothing of it was kept"
            },
        )
        return Outcome(callId, closed.manifest, notes, omitted)
    }

    /** Reads one voice file and folds it into a summary. */
    private fun voice(
        dir: File,
        name: String,
        record: VoiceState?,
        ignoreBelow: Double,
        journal: RecordJournal,
        notes: MutableList<String>,
        cutBytes: MutableMap<String, Long>,
        scan: (File) -> CallCloser.Scanned?,
    ): RecordingSummary? {
        val scanned = scan(File(dir, name))
        if (scanned == null) {
            // The file is there or the record references it, but nothing in it is whole.
            if (File(dir, name).exists() || (record != null)) {
                notes += "$name: no complete fragment, removed"
            }
            return null
        }
        if (scanned.cutBytes > 0) {
            cutBytes[name] = scanned.cutBytes
            notes += "$name: cut ${scanned.cutBytes} bytes of a half-written fragment"
        }

        // Everything is clipped to the end of the last whole fragment.
        val clipEnd = scanned.endSeconds
        val probe = journal.probe[if (name == "me.mp4") "me" else "them"]

        // What the last snapshot knows is kept as covered; what the file
        // holds beyond it is listed only inside stretches the voice was
        // authorized to be kept.
        var covered = subtract(Mp4Trim.clip(record?.covered ?: emptyList(), clipEnd), probe)
        // This is where the snapshot's coverage ends, or 0 when it covers nothing.
        val snapshotEnd = covered.lastOrNull()?.get(1) ?: 0.0
        // When the last snapshot was taken before the voice may count at all, no authorization it
        // recorded applies yet, so everything from ignoreBelow on is the tail.
        val tail = if (record != null && journal.snapshotSeconds < ignoreBelow) {
            listOf(listOf(ignoreBelow, Double.POSITIVE_INFINITY))
        } else {
            authorizedOf(record, ignoreBelow)
        }
        // Seconds past the last snapshot that are listed as sound.
        var addedTail = 0.0
        // A gap of 0.02 s or less past the snapshot is ignored. With a capture, no tail is listed
        // at all.
        if (journal.capture == null && clipEnd - snapshotEnd > 0.02) {
            val stretches = subtract(clipInside(tail, snapshotEnd, clipEnd), probe)
                .filter { it[1] - it[0] > 0.005 }
            if (stretches.isEmpty()) {
                notes += "$name: holds ${"%.2f".format(clipEnd - snapshotEnd)} s past its coverage (last snapshot at call-second ${"%.1f".format(journal.snapshotSeconds)}), none of it inside a stretch the voice was authorized to be kept, so none is listed as sound"
            } else {
                addedTail = stretches.sumOf { it[1] - it[0] }
                // The tail stretches are joined with the snapshot coverage so that touching
                // stretches become one.
                covered = merge(covered + stretches)
                notes += "$name: ${"%.2f".format(addedTail)} s after the last snapshot (call-second ${"%.1f".format(journal.snapshotSeconds)}) are listed as sound, where the voice was authorized; gaps in them are not known"
            }
        }
        probe?.let { notes += "$name: the first ${"%.2f".format(it[1])} s are the readiness probe's silence, none of it listed" }
        notes += "$name: ${"%.3f".format(clipEnd)} s in whole fragments"
        val written = record?.let { Mp4Trim.seconds(it.covered) } ?: 0.0
        val inAudio = record?.let { Mp4Trim.seconds(Mp4Trim.clip(it.covered, clipEnd)) } ?: 0.0
        // Seconds the journal counted as written that lie past the end of the last whole fragment.
        // Their samples are taken off framesWritten, and the listed tail is added back. For
        // example, at 48000 Hz, 96000 frames with beyond 0.5 s and addedTail 0.25 s give 96000 -
        // 24000 + 12000 = 84000.
        val beyond = max(0.0, written - inAudio)
        return RecordingSummary(
            framesWritten = max(
                record?.framesWritten?.takeIf { it > 0 }
                    ?.let { it - Math.round(beyond * scanned.sampleRate) + Math.round(addedTail * scanned.sampleRate) }
                    ?: Math.round(Mp4Trim.seconds(covered) * scanned.sampleRate),
                1L,
            ),
            dropped = record?.dropped ?: 0,
            refused = record?.refused ?: 0,
            failed = record?.failed ?: false,
            sampleRate = scanned.sampleRate,
            covered = covered,
            rateChanges = record?.rateChanges ?: 0,
            authorized = record?.authorized ?: emptyList(),
            rejectedMs = record?.rejectedMs ?: 0L,
            // With a capture the file's end is recorded as the voice's end.
            fileEndSeconds = clipEnd.takeIf { journal.capture != null },
        )
    }

    /**
     * An authorization with no end is open to infinity. A voice with no journal entry is
     * authorized from ignoreBelow on. A closed voice with no authorizations gets none.
     */
    private fun authorizedOf(record: VoiceState?, ignoreBelow: Double): List<List<Double>> =
        record?.authorized?.map { listOf(it[0], it.getOrNull(1) ?: Double.POSITIVE_INFINITY) }
            ?: if (record == null) listOf(listOf(ignoreBelow, Double.POSITIVE_INFINITY)) else if (record.live) {
                // Still open when the process ended: authorized from its
                // opening on.
                listOf(listOf(maxOf(record.openFrom, ignoreBelow), Double.POSITIVE_INFINITY))
            } else {
                emptyList()
            }

    private fun clipInside(stretches: List<List<Double>>, from: Double, to: Double): List<List<Double>> =
        stretches.mapNotNull { s ->
            val a = maxOf(s[0], from)
            val b = minOf(s[1], to)
            // Stretches that fall wholly outside from..to, or that shrink to nothing, are dropped.
            if (b > a) listOf(a, b) else null
        }

    /**
     * This removes the single range r from each stretch. For example, [0,10] minus [2,3] gives
     * [0,2] and [3,10]. A null r, or one that is not a pair, leaves the list unchanged.
     */
    private fun subtract(list: List<List<Double>>, r: List<Double>?): List<List<Double>> =
        if (r == null || r.size != 2) {
            list
        } else {
            list.flatMap { s ->
                buildList {
                    // This is the part of the stretch before r begins.
                    if (s[0] < r[0]) add(listOf(s[0], minOf(s[1], r[0])))
                    // This is the part of the stretch after r ends.
                    if (s[1] > r[1]) add(listOf(maxOf(s[0], r[1]), s[1]))
                }.filter { it[1] > it[0] }
            }
        }

    private fun merge(list: List<List<Double>>): List<List<Double>> {
        val out = mutableListOf<MutableList<Double>>()
        for (s in list.sortedBy { it[0] }) {
            val last = out.lastOrNull()
            // Stretches that overlap or lie within 0.02 s of each other are joined. For example,
            // [0,1] and [1.01,2] become [0,2].
            if (last != null && s[0] - last[1] <= 0.02) {
                last[1] = max(last[1], s[1])
            } else {
                out += mutableListOf(s[0], s[1])
            }
        }
        return out
    }
}
