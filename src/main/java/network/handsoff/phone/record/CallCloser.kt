package network.handsoff.phone.record

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.time.Instant
import network.handsoff.phone.CallManifest
import network.handsoff.phone.ConsentInterval
import network.handsoff.phone.Mp4Scan
import network.handsoff.phone.RecordingSummary
import network.handsoff.phone.Recovered

// Closes a finished call's folder: applies the journal's Stop cuts, builds and writes call.json,
// and deletes the audio files the manifest does not keep.
object CallCloser {

    /**
     * manifest is null when nothing was kept and the folder was removed; notes explain every
     * stream dropped.
     */
    class Closed(val manifest: CallManifest?, val notes: List<String>)

    // A summary of which nothing is kept: no frames and no covered spans; the counters carry over.
    private fun nothingKept(summary: RecordingSummary) = RecordingSummary(
        framesWritten = 0, dropped = summary.dropped, refused = summary.refused,
        failed = summary.failed, sampleRate = summary.sampleRate, covered = emptyList(),
        rateChanges = summary.rateChanges, rejectedMs = summary.rejectedMs)

    fun close(
        folder: File, j: RecordJournal, mine: RecordingSummary?, theirs: RecordingSummary?,
        endedAt: Instant, endReason: String?, recovered: Recovered? = null,
        cutter: Mp4Trim.Cutter = Mp4Trim.FRAMES,
    ): Closed {
        var theirsCut = theirs
        val notes = mutableListOf<String>()
        // This user's stream is cut at their Stop; a cut that fails keeps none of it.
        val cutAt = j.stopUntil
        /**
         * Without a Stop time the summary is kept as recorded, uncut.
         */
        val mineCut = if (mine != null && cutAt != null) {
            try { Mp4Trim.trim(File(folder, "me.mp4"), mine, cutAt, cutter) }
            catch (e: Mp4Trim.Failure) {
                notes.add("me.mp4: the cut at this user's Stop could not be made " +
                        "(${e.message}), none of it is kept"); nothingKept(mine)
            }
        } else mine
        // The other person's stream is cut at their Stop; one that cannot be placed, or a cut that
        // fails, keeps none of it.
        if (theirs != null) {
            val theirsCutAt = j.farEnd
            // An unplaceable Stop wins over a cut time, so the stream is dropped even if farEnd is
            // set.
            if (j.farUnplaceable) {
                notes.add("them-as-heard.mp4: the other person's Stop could not be placed on this call's " +
                        "clock, none of it is kept"); theirsCut = nothingKept(theirs)
            } else if (theirsCutAt != null) theirsCut = try {
                Mp4Trim.trim(File(folder, "them-as-heard.mp4"), theirs, theirsCutAt, cutter)
            } catch (e: Mp4Trim.Failure) {
                notes.add("them-as-heard.mp4: the cut at the Stop could not be made " +
                        "(${e.message}), none of it is kept"); nothingKept(theirs)
            }
        }
        // Start of this user's first covered span: from the cut summary, or from the journal for a
        // recovered call.
        val myStart = if (recovered == null) mineCut?.covered?.firstOrNull()?.getOrNull(0) else j.me?.covered?.firstOrNull()?.getOrNull(0)
        // Without a capture contract the spans are relocated to the file start.
        val (myKept, theirsKept) = if (j.capture == null) {
            // Each kept summary is relocated separately; a null summary stays null.
            mineCut?.let { fromFileStart(it) } to theirsCut?.let { fromFileStart(it) }
        } else mineCut to theirsCut
        // Evidence version 2 takes the server-stamped agreement time; older journals the shared one.
        val myAgreedAt = if (j.agreementEvidenceVersion >= 2) {
            // May be null, in which case the interval carries no agreement time.
            j.myAgreedServerMs
        } else {
            j.agreedAtMs
        }
        val myConsent = ConsentInterval(
            j.peerId, j.wordsVersion, myAgreedAt?.let { Instant.ofEpochMilli(it) },
            j.stopRevokedAtMs?.let { Instant.ofEpochMilli(it) }, fromSeconds = 0.0,
            cutAt, if (j.agreementEvidenceVersion >= 2) {
                "switchboard"
            } else {
                "legacy-unverified"
            }, agreedWallMs = j.myAgreedWallMs)
        // No kept them-as-heard frames or no seconds span → no interval
        val them = if (theirsKept == null || theirsKept.framesWritten <= 0L ||
            theirsKept.startSeconds == null || theirsKept.endSeconds == null) null else
            ConsentInterval(
                j.peerId, j.farWordsVersion ?: j.wordsVersion,
                (if (j.agreementEvidenceVersion >= 2) {
                    j.farAgreedServerMs
                } else {
                    j.agreedAtMs
                })?.let { Instant.ofEpochMilli(it) }, revokedAt = null,
                fromSeconds = j.farFrom ?: 0.0,
                j.farEnd, if (j.agreementEvidenceVersion >= 2) {
                    "switchboard"
                } else "legacy-unverified")
        var manifest = CallManifest.build(
            folder = folder, callId = j.callId, personId = j.personId,
            name = j.name, peerId = j.peerId, peerName = j.peerName,
            language = null, startedAt = Instant.ofEpochMilli(j.startedAtMs), endedAt = endedAt,
            consent = myConsent, peerConsent = them,
            recorded = listOf(
                myKept?.let { CallManifest.Companion.Recorded("me.mp4", j.personId,
                    "me", it) },
                theirsKept?.let {
                    CallManifest.Companion.Recorded("them-as-heard.mp4", j.peerId,
                        "them-as-heard", it)
                }).filterNotNull(),
            recovered = recovered,
            clockStartEpoch = j.clockStartEpoch,
            2,
            clock = j.clock,
            endReason = endReason,
            holdGaps = j.holdGaps.takeIf { it.isNotEmpty() },
            answeredAt = j.answeredAt,
            conversationOpenedAt = j.conversationOpenedAt)
        // A capture call also records the rendered audio: the answer point, the authorized runs and
        // the admission window.
        val render = j.capture
        if (render != null) {
            // 0.01 stands in when the answer point is unknown, keeping the admission window end
            // above its 0.0 start.
            val answeredAt = j.answeredAt ?: 0.01
            // Dead means a recovered call with no covered span of this user.
            val dead = recovered != null && myStart == null
            manifest = manifest.copy(
                capture = render.copy(myStart, dead, j.conversationOpenedAt),
                heldUnsent = j.heldUnsent ?: mapOf("malformed" to true), intent = listOf(
                    linkedMapOf<String, Any>("file" to "me.mp4", "stream" to "me",
                        "answeredAt" to answeredAt).also { entry ->
                        val openedAt = j.conversationOpenedAt
                        if (recovered == null && openedAt != null) {
                            // A run still open is closed at the call's end.
                            val end = (endedAt.toEpochMilli() - j.startedAtMs) / 1000.0
                            entry["authorized"] =
                                (myKept?.authorized ?: emptyList()).map { run ->
                                    if (run.size == 1) listOf(run[0], end) else run
                                }
                            // The window is kept only when opening came after answering; e.g. 2.5
                            // to 2.0 is dropped.
                            entry["admission"] = listOf(listOf(answeredAt, openedAt)).filter { it[1] > it[0] }
                        }
                    }),
                tracks = manifest.tracks.map {
                    // Every track window runs from 0.0 to the answer point.
                    it.copy(fileStartSeconds = 0.0, answeredAt = answeredAt)
                })
        }
        // Audio files the manifest does not list are deleted.
        for (name in RecordFiles.AUDIO) if (manifest.files[name] == null) File(folder, name).delete()
        // Nothing kept: the folder goes too, unless it belongs to a recovered capture call.
        if (manifest.files.isEmpty() && (recovered == null || j.capture == null)) {
            File(folder, "record.open.json").delete(); folder.delete(); return Closed(null, notes)
        }
        /**
         * Binding happens before call.json is written, so the manifest lands in the merged
         * folder's place.
         */
        j.destination?.let { UploadFolder.bind(folder, it) }
        CallManifest.writeAtomically(folder, "call.json", manifest.toJson())
        // The journal is dropped last.
        File(folder, "record.open.json").delete()
        return Closed(manifest, notes)
    }

    // Truncates the bytes dangling after the last complete fragment. A file that does not parse,
    // has no fragments or no timescale is deleted; a read error goes to the caller, which keeps the
    // folder for a later pass.
    fun scanAndRepair(file: File): Scanned? {
        if (!file.exists()) return null
        val scan = runCatching { Mp4Scan.scan(file) }.onFailure { if (it is IOException) throw it }.getOrNull()
            ?: run { file.delete(); return null }
        if (scan.fragments == 0 || scan.timescale <= 0) { file.delete(); return null }
        return Scanned(scan.durationSeconds, scan.timescale,
            if (scan.danglingBytes > 0) {
                RandomAccessFile(file, "rw").use {
                    // Cuts the file back to the end of the last complete fragment.
                    it.setLength(scan.completeEnd)
                }
                scan.danglingBytes
            } else 0L)
    }

    class Scanned(val endSeconds: Double, val sampleRate: Int, val cutBytes: Long)

    // Moves the start of the first covered span to 0.0 and keeps the original start beside it.
    fun fromFileStart(s: RecordingSummary): RecordingSummary {
        /**
         * Summaries without a well-formed first span, or already starting at 0.0, are returned
         * unchanged.
         */
        val first = s.covered?.firstOrNull() ?: return s
        val begin = first.getOrNull(0) ?: return s
        val end = first.getOrNull(1) ?: return s
        if (first.size != 2 || begin <= 0.0) return s
        /**
         * E.g. covered [[3.2, 9.0],[12.0,15.0]] becomes [[0.0, 9.0],[12.0,15.0]] with 3.2 kept as
         * the original start.
         */
        return RecordingSummary(s.framesWritten, s.dropped, s.refused, s.failed, s.sampleRate,
            listOf(listOf(0.0, end)) + (s.covered ?: emptyList()).drop(1), s.rateChanges, begin, s.authorized,
            s.rejectedMs)
    }
}
