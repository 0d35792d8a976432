package network.handsoff.phone.record

import java.io.File
import java.time.Instant
import network.handsoff.phone.CallManifest
import network.handsoff.phone.RecordingSummary

/** Applies the operator's own queued stop to a call folder: each audio track
 * is trimmed at the cutoff and far-cut by `FarCut`, the consent gets its
 * `untilSeconds` and revocation time, and the manifest is rewritten. */
object OwnStop {
    /**
     * Returns false without writing anything when there is no manifest, no queued entry for the
     * call, or no cutoff on that entry.
     */
    fun apply(folder: File, stops: CutoffQueue): Boolean {
        var m = UploadFolder.readManifest(folder) ?: return false
        val queued = stops.entry(m.callId) ?: return false
        val cut = queued.cutoff ?: return false
        // Already cut at or before this stop.
        if (m.consent.untilSeconds != null && m.consent.untilSeconds!! <= cut.seconds + 1e-9) return false

        for (name in RecordFiles.AUDIO) {
            val track = m.tracks.firstOrNull { it.file == name } ?: continue
            val audio = File(folder, name)
            if (!audio.exists()) continue
            // The summary is rebuilt from the manifest's track entry, with the sample rate
            // narrowed to Int, so trimming works from what the manifest records.
            val summary = RecordingSummary(track.framesWritten, track.droppedBuffers, 0, false,
                track.sampleRate.toInt(), track.covered)
            // A stop before the track started leaves it empty.
            val trimmed = if (cut.seconds <= track.startSeconds)
                RecordingSummary(0L, summary.dropped, 0, false, summary.sampleRate, emptyList())
            else try {
                Mp4Trim.trim(audio, summary, cut.seconds)
            } catch (_: Mp4Trim.Failure) {
                // A track that cannot be trimmed is dropped whole.
                RecordingSummary(0L, summary.dropped, 0, false, summary.sampleRate, emptyList())
            }
            m = FarCut.cut(m, name, folder, trimmed, cut.seconds)
        }

        // An existing revocation time is kept; only a missing one is filled from the cutoff's
        // `at`, given in seconds, so 12.3456 becomes 12346 ms.
        m = m.copy(consent = m.consent.copy(
            revokedAt = m.consent.revokedAt ?: Instant.ofEpochMilli(Math.round(cut.at * 1000.0)),
            untilSeconds = cut.seconds
        ))
        // The manifest is written only after every track has passed through `FarCut`, so it
        // carries all of their updates together.
        CallManifest.writeAtomically(folder, RecordFiles.MANIFEST, m.toJson())
        UploadFolder.sweep(folder, m)
        return true
    }
}
