package network.handsoff.phone.record

import java.io.File
import java.io.IOException
import network.handsoff.phone.CallManifest
import network.handsoff.phone.FileFacts
import network.handsoff.phone.RecordingSummary

/**
 * Applying a far Stop to the them-as-heard track of an upload folder: trimming the track at the
 * cutoff's local end, or dropping it when that end cannot be placed, and writing the manifest to match.
 */
object FarCut {

    sealed class Outcome {
        /** The track was cut at [at], in the recording's own seconds. */
        data class Cut(val at: Double) : Outcome()

        /** Nothing to cut: no manifest, no them-as-heard track, no cutoff, or the track already matches. */
        object Nothing : Outcome()

        /** Nothing of the track is left. */
        object Dropped : Outcome()

        /** The folder could not be read or written. */
        data class Failed(val why: String) : Outcome()
    }

    /**
     * Reads the far cutoff through [reader] and cuts the folder's them-as-heard track at it;
     * [Outcome.Nothing] when there is no such track or no readable cutoff.
     */
    fun apply(folder: File, reader: CutoffReader): Outcome {
        val m = UploadFolder.readManifest(folder) ?: return Outcome.Nothing
        val file = "them-as-heard.mp4"
        // The track needs both a manifest entry and the file on disk; either missing means there
        // is nothing to cut.
        if (m.files[file] == null || !File(folder, file).exists()) return Outcome.Nothing
        val theirs = try {
            reader.cutoffs(m.callId, m.peerId)?.theirs ?: return Outcome.Nothing
        } catch (e: IOException) {
            // An unreadable cutoff leaves the track untouched instead of reporting a failure.
            return Outcome.Nothing // the cutoffs could not be read
        }
        return at(folder, theirs)
    }

    /** The same cut, at an explicitly supplied view. */
    fun at(folder: File, theirs: CutoffView): Outcome {
        // The manifest is read again here so this can be called on its own with a supplied view.
        val m = UploadFolder.readManifest(folder) ?: return Outcome.Nothing
        val file = "them-as-heard.mp4"
        if (m.files[file] == null || !File(folder, file).exists()) return Outcome.Nothing
        val entry = m.tracks.firstOrNull { it.file == file } ?: return Outcome.Nothing
        val bytes = File(folder, file)
        // The summary starts from the manifest entry. refused and failed are reset, and zero() and
        // cut() carry them on.
        val base = RecordingSummary(
            framesWritten = entry.framesWritten,
            dropped = entry.droppedBuffers, refused = 0, failed = false,
            sampleRate = entry.sampleRate.toInt(), covered = entry.covered,
        )
        val at = FarCutoff.localEnd(theirs, m.clock)
        return try {
            // no local end to cut at: the whole track goes
            if (at == null) return drop(folder, m, file, base)
            // a cut at or before the track's start empties it without trimming
            val processed = when {
                // A cut at or before the track's start empties it without touching the bytes.
                at <= entry.startSeconds -> zero(base)
                else -> try {
                    Mp4Trim.trim(bytes, base, at)
                } catch (e: Mp4Trim.Failure) {
                    // If trimming fails, the whole track is dropped instead of keeping audio past
                    // the cutoff.
                    return drop(folder, m, file, base)
                }
            }
            // If the cut changed neither coverage nor frame count, the manifest is not rewritten.
            val wasCut = processed.covered != base.covered || processed.framesWritten != base.framesWritten
            if (!wasCut) return Outcome.Nothing
            // The manifest is written before the sweep, so the sweep sees the updated file list.
            settle(folder, cut(m, file, folder, processed, at))
            // A trim that leaves no frames is reported as Dropped, not Cut.
            if (processed.framesWritten > 0) Outcome.Cut(at) else Outcome.Dropped
        } catch (e: IOException) {
            Outcome.Failed(e.javaClass.simpleName + ": " + e.message)
        }
    }

    private fun zero(base: RecordingSummary) = RecordingSummary(
        framesWritten = 0L, dropped = base.dropped, refused = base.refused, failed = base.failed,
        sampleRate = base.sampleRate, covered = emptyList(), rateChanges = base.rateChanges,
    )

    /** Empties the track and writes the manifest with no cut time. */
    private fun drop(folder: File, m: CallManifest, file: String, base: RecordingSummary): Outcome {
        // With the file removed from the manifest, cut() clears the peer consent as well.
        settle(folder, cut(m, file, folder, zero(base), until = null))
        return Outcome.Dropped
    }

    /** Writes the manifest, then sweeps the folder against it. */
    private fun settle(folder: File, m: CallManifest) {
        CallManifest.writeAtomically(folder, "call.json", m.toJson())
        UploadFolder.sweep(folder, m)
    }

    /**
     * The manifest after cutting [file] in [folder] to [to]: the track and its file facts are updated,
     * or removed when nothing of it is left. For them-as-heard the peer consent ends no later than
     * [until], or is cleared together with the file.
     */
    fun cut(m: CallManifest, file: String, folder: File, to: RecordingSummary, until: Double?): CallManifest {
        val bytes = File(folder, file)
        val tracks = m.tracks.toMutableList()
        val files = LinkedHashMap(m.files)
        val idx = tracks.indexOfFirst { it.file == file }
        if (idx >= 0) {
            val old = tracks[idx]
            // Each covered entry is a start and end pair; the track keeps the first start and the
            // last end.
            val start = to.covered.firstOrNull()?.get(0)
            val end = to.covered.lastOrNull()?.get(1)
            // The track is dropped when no frames remain, the file is gone, or nothing is covered.
            if (to.framesWritten <= 0L || !bytes.exists() || start == null || end == null) {
                tracks.removeAt(idx) // nothing uploadable: not a byte of this track survives
                files.remove(file)
            } else {
                // Size and hash are recomputed from the trimmed bytes, so the manifest matches
                // what is on disk.
                val facts = FileFacts(bytes.length(), CallManifest.sha256(bytes))
                tracks[idx] = old.copy(
                    endSeconds = end, covered = to.covered, framesWritten = to.framesWritten,
                    size = facts.size, sha256 = facts.sha256,
                )
                files[file] = facts
            }
        }
        val consent = m.peerConsent
        return m.copy(
            peerConsent = if (file != "them-as-heard.mp4" || consent == null) consent
            else if (files[file] == null) null
            else consent.copy(
                untilSeconds = listOfNotNull(consent.untilSeconds, until).minOrNull(),
            ),
            tracks = tracks, files = files,
        )
    }
}
