package network.handsoff.phone

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.time.Instant
import kotlin.math.max
import kotlin.math.min

/**
 * The next-open pass: a call folder that still has call.open.json but no
 * call.json was left behind by a process that ended mid-call. The pass cuts
 * each track back to its last complete fragment and writes a call.json that
 * says what survived and that it was recovered.
 *
 * Coverage starts at each stream's first kept sound; dropped buffers and gaps
 * inside a voice cannot be known after the process is gone. The truncation
 * happens before the manifest is written.
 */
object CallRecovery {
    class Outcome(val callId: String, val manifest: CallManifest?, val notes: List<String>)

    fun needsRecovery(folder: File): Boolean =
        File(folder, "call.open.json").exists() &&
            !File(folder, "call.json").exists()

    fun recover(folder: File, now: Instant): Outcome {
        val callId = folder.name
        val notes = mutableListOf<String>()
        val journal = CallJournal.parse(File(folder, "call.open.json").readText())
            ?: run {
                notes.add("journal unreadable")
                return Outcome(callId, null, notes)
            }

        var capturedSeconds = 0.0
        val truncated = mutableMapOf<String, Long>()
        val tracks = mutableListOf<CallManifest.Companion.Recorded>()

        for ((file, stream, personId, first) in listOf(
            VoiceFile("me.mp4", "me", journal.personId, journal.meFirstSeconds),
            VoiceFile("them-as-heard.mp4", "them-as-heard", journal.peerId, journal.themFirstSeconds),
        )) {
            val mp4 = File(folder, file)
            if (!mp4.exists()) continue
            val scan = try {
                Mp4Scan.scan(mp4)
            } catch (e: IOException) {
                // A read error may pass. The journal stays, so the next open tries this folder again.
                notes.add("$file: scan failed (${e.message}), kept for a later pass")
                return Outcome(callId, null, notes)
            } catch (e: Throwable) {
                null
            }
            // A zero or negative timescale would make the frame count below meaningless, so the
            // file is treated as having no fragment.
            if (scan == null || scan.fragments == 0 || scan.timescale <= 0) {
                // Nothing playable reached disk; say so instead of emitting a
                // duration-0 track.
                notes.add("$file: no complete fragment (${mp4.length()} bytes), removed")
                mp4.delete()
                continue
            }
            // the half-written fragment's bytes are necessarily unverified;
            // cutting them makes the file and the manifest agree byte for byte.
            if (scan.danglingBytes > 0) {
                // The file is cut at completeEnd, the end of the last whole fragment, which leaves
                // only fragments the scan fully read.
                RandomAccessFile(mp4, "rw").use { it.setLength(scan.completeEnd) }
                truncated[file] = scan.danglingBytes
                notes.add("$file: cut ${scan.danglingBytes} bytes of a half-written fragment")
            }
            val end = scan.durationSeconds
            // The start is clamped to end, so a first sound past the surviving audio gives a
            // zero-length span instead of a negative one. For example, first=12.0 and end=9.5 give
            // the span [9.5, 9.5].
            val start = min(first ?: 0.0, end)
            // The longest surviving track sets the end time. Dropped tail audio cannot be known,
            // so endedAt is only a lower bound.
            capturedSeconds = max(capturedSeconds, end)
            tracks.add(
                CallManifest.Companion.Recorded(
                    file = file,
                    personId = personId,
                    stream = stream,
                    summary = RecordingSummary(
                        framesWritten = Math.round((end - start) * scan.timescale),
                        dropped = 0,
                        refused = 0,
                        failed = false,
                        sampleRate = scan.timescale,
                        covered = listOf(listOf(start, end)),
                    ),
                ),
            )
            notes.add("$file: ${scan.fragments} complete fragments, ${"%.3f".format(end)} s")
        }

        val started = Instant.ofEpochMilli(journal.startedAtMs)
        /**
         * This is rebuilt from the journal's consent fields alone, because the live interval died
         * with the process.
         */
        val heard = ConsentInterval(journal.peerId, journal.consentWordsVersion, journal.consentAgreedAt, null, 0.0, null)
        val manifest = CallManifest.build(
            folder = folder,
            callId = journal.callId,
            personId = journal.personId,
            name = journal.name,
            peerId = journal.peerId,
            peerName = journal.peerName,
            language = null,
            startedAt = started,
            endedAt = started.plusMillis((capturedSeconds * 1000.0).toLong()),
            consent = heard,
            peerConsent = if (tracks.any { it.stream == "them-as-heard" }) heard else null,
            recorded = tracks,
            recovered = Recovered(
                at = now,
                why = "the app's process ended before the call's manifest was written; coverage is each voice's first kept sound to the end of its last complete fragment; dropped buffers and gaps inside the voice are not known",
                cutBytes = truncated,
            ),
        )
        if (manifest.files.isEmpty()) {
            // No audio existed at all; a call.json would describe files that do
            // not exist. Nothing is kept, so the journal and the folder go.
            notes.add("nothing readable")
            File(folder, "call.open.json").delete()
            // Deleting the folder succeeds only when it is empty. Any files left behind keep it in
            // place, but without a journal it no longer needs recovery.
            folder.delete()
            return Outcome(callId, null, notes)
        }
        CallManifest.writeAtomically(folder, "call.json", manifest.toJson())
        File(folder, "call.open.json").delete()
        return Outcome(callId, manifest, notes)
    }

    private data class VoiceFile(val file: String, val stream: String, val owner: String, val first: Double?)
}
