package network.handsoff.phone.record

import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import network.handsoff.phone.CallManifest
import network.handsoff.phone.ManifestJson
import network.handsoff.phone.MiniJson
import network.handsoff.phone.seams.SupportPort

/** Uploads one call folder, and reconciles an archive's confirmation.
 *
 *  The state between capture and upload lives in the folder, not in a worker:
 *  call.json (attribution), audio files (local evidence), `uploaded.json`
 *  (written only once every stream and call.json were sent and the call was
 *  completed) and `upload-failed.json` (written by [markFailed]). Only a later,
 *  explicit reconciliation (`archivedAt`) records that the archive holds the
 *  call.
 *
 *  All confirmation and cleanup reason about RecordFiles.AUDIO so an upload that
 *  sent one of several streams cannot mistake that for the whole call. */
object UploadFolder {
    const val DESTINATION_CHANGED = "archiveChanged"
    const val DESTINATION_UNKNOWN = "archiveUnknown"
    const val DESTINATION_UNREADABLE = "archiveUnreadable"
    /** Loss notice written when the switchboard reports the call gone while
     *  the phone no longer holds all of its audio. */
    const val GONE = "upload-gone.json"
    const val GONE_WORDS =
        "The switchboard no longer holds this call and the phone no longer holds all of its audio."
    private const val REFUSED = "refused"

    /** How an upload settled. */
    enum class Settled { SENT, NO_AUDIO }

    /** What `uploaded.json` records about a finished upload. */
    data class Receipt(
        val uploadedAt: String,
        val archivedAt: String? = null,
        val noAudio: Boolean = false
    )

    /** The archive a folder is bound to by `destination.json`. */
    sealed class Binding {
        object None : Binding()
        object Damaged : Binding()
        data class To(val archive: String) : Binding()
    }

    fun readReceipt(folder: File): Receipt? {
        val m = try {
            Json.obj(File(folder, "uploaded.json").readText())
        } catch (_: IOException) { null } ?: return null
        // A receipt without uploadedAt counts as no receipt.
        val uploadedAt = m["uploadedAt"] as? String ?: return null
        // A missing or non-boolean noAudio reads as false.
        return Receipt(uploadedAt, m["archivedAt"] as? String, m["noAudio"] as? Boolean ?: false)
    }

    private fun writeReceipt(folder: File, r: Receipt) {
        CallManifest.writeAtomically(folder, "uploaded.json", ManifestJson.pretty(mapOf(
            "uploadedAt" to r.uploadedAt,
            "archivedAt" to r.archivedAt,
            "noAudio" to r.noAudio.takeIf { it }    // written only when true
        )))
    }

    /**
     * Milliseconds are cut to whole seconds, so 1234 ms after an epoch second stamps that second,
     * printed as ISO-8601.
     */
    private fun stamp(): String = Instant.ofEpochSecond(System.currentTimeMillis() / 1000).toString()

    fun readManifest(folder: File): CallManifest? = try {
        CallManifest.parse(File(folder, "call.json").readText())
    } catch (_: IOException) { null }

    fun bind(folder: File, destination: String) {
        CallManifest.writeAtomically(folder, "destination.json", MiniJson.encode(mapOf("archive" to destination)))
    }

    fun binding(folder: File): Binding {
        val file = File(folder, "destination.json")
        if (!file.exists()) return Binding.None
        val archive = try {
            Json.obj(file.readText())?.get("archive") as? String
        } catch (_: Exception) { null }
        // A blank or missing archive, or unreadable JSON, counts as Damaged, never as None.
        return archive?.takeIf { it.isNotBlank() }?.let { Binding.To(it) } ?: Binding.Damaged
    }

    fun boundTo(folder: File): String? = (binding(folder) as? Binding.To)?.archive

    /** Names `id` as the call's person and as the person of its unnamed `me` tracks. */
    fun settingPerson(m: CallManifest, id: String): CallManifest = m.copy(
        personId = id,
        tracks = m.tracks.map { if (it.stream == "me" && it.personId.isEmpty()) it.copy(personId = id) else it }
    )

    /** Records why this upload attempt gave up; `cause` is "refused" only when
     *  [shows] classifies the error as a switchboard refusal. */
    fun markFailed(folder: File, error: Throwable) {
        // A note that cannot be written is dropped, so the caller's own error is what propagates.
        try {
            CallManifest.writeAtomically(folder, "upload-failed.json", ManifestJson.pretty(mapOf(
                "error" to (error.message ?: error.toString()),
                "at" to stamp(),
                "cause" to if (shows(error)) REFUSED else null
            )))
        } catch (_: IOException) { }
    }

    /** Call folders, skipping hidden ones, sorted by name. */
    private fun dirs(calls: File): List<File> =
        (calls.listFiles { f -> f.isDirectory && !f.name.startsWith(".") } ?: emptyArray()).sortedBy { it.name }

    /** Folders whose last upload attempt ended in a failure that is still
     *  unresolved. A later success deletes `upload-failed.json`. */
    fun failed(calls: File, personId: String? = null): List<File> =
        dirs(calls).filter {
            // A receipt overrides a leftover failure note.
            File(it, "upload-failed.json").exists() && !File(it, "uploaded.json").exists() &&
                (personId.isNullOrEmpty() || UploadAttribution.accepts(readManifest(it), null, personId))
        }
    /** Failed folders whose recorded failure was a refusal. A note written
     *  without a `cause` counts as a refusal unless its error text says the
     *  recording failed or the call was held for a Stop. */
    fun refused(calls: File, personId: String? = null): List<File> =
        failed(calls, personId).filter(::isRefusal)

    private fun isRefusal(folder: File): Boolean {
        val verdict = try {
            Json.obj(File(folder, "upload-failed.json").readText())
        } catch (_: IOException) { null } ?: return false
        val cause = verdict["cause"] as? String
        // An explicit cause decides alone; only notes without one fall back to the error text.
        if (cause != null) return cause == REFUSED
        // A note with neither cause nor error text counts as a refusal.
        val error = verdict["error"] as? String ?: return true
        return !(error.startsWith("recording failed") || error.startsWith("held for a Stop"))
    }

    private fun hasAudio(folder: File): Boolean =
        RecordFiles.AUDIO.any { File(folder, it).exists() } ||
            Mp4Trim.leftovers(folder).isNotEmpty()

    /** Uploaded folders that still hold audio or still await archive
     *  confirmation, skipping those with a loss notice. */
    fun awaitingArchive(calls: File): List<File> = dirs(calls).filter { folder ->
        val receipt = readReceipt(folder) ?: return@filter false
        // A noAudio receipt awaits nothing, but leftover audio still keeps the folder listed.
        !File(folder, GONE).exists() && (hasAudio(folder) || (!receipt.noAudio && receipt.archivedAt == null))
    }

    /** Reports each loss notice to support once; returns true if any notice
     *  could not be read or reported. */
    fun reportGone(calls: File, support: SupportPort): Boolean {
        var kept = false
        for (folder in dirs(calls)) {
            val notice = File(folder, GONE)
            if (!notice.exists()) continue
            try {
                val m = Json.obj(notice.readText()) ?: throw IOException("unreadable loss notice")
                // supportQueued stops a second report. The report is sent before the flag is
                // written, so if the write fails the next pass may report again.
                if (m["supportQueued"] != true) {
                    support.report(folder.name, "uploadGone", GONE_WORDS)
                    CallManifest.writeAtomically(
                        folder,
                        GONE,
                        ManifestJson.pretty(m + ("supportQueued" to true))
                    )
                }
            } catch (_: Exception) {
                // Any unreadable or unreported notice sets the result, and the loop goes on with
                // the other folders.
                kept = true
            }
        }
        return kept
    }

    /** Folders with audio but no upload receipt, not counting those whose
     *  name `isLive` accepts. */
    fun unsentCount(calls: File, isLive: (String) -> Boolean = { false }): Int = dirs(calls).count {
        // Counts only folders with audio actually present, so a noAudio call without a receipt is
        // not counted.
        !File(it, "uploaded.json").exists() &&
            RecordFiles.AUDIO.any { stream -> File(it, stream).exists() } &&
            !isLive(it.name)
    }
    fun waiting(calls: File): List<File> =
        dirs(calls).filter { File(it, "call.json").exists() && !File(it, "uploaded.json").exists() }

    /** The archive outcome of one uploaded call. [SEND_AGAIN] means its
     *  receipt was dropped so the call is sent again. */
    enum class ArchiveOutcome { KEPT, ARCHIVED, SEND_AGAIN }

    /** Sends one call folder that was checked against the Stops. A folder
     *  bound to a destination is held unless `destination` names the same
     *  archive. */
    fun upload(
        folder: File,
        sender: Uploader,
        personId: String?,
        cleared: StopGate.Cleared,
        destination: String? = null
    ): Settled {
        // Renewed when call.json is rewritten below.
        var current = cleared
        // The clearance must match the call.json on disk now; a rewrite after the Stops check
        // would make its checksum differ.
        if (!StopGate.holds(folder, cleared)) throw StopGate.NotCleared(
            "${folder.name}: call.json is not the one checked against the Stops"
        )
        var manifest = readManifest(folder) ?: throw UploadError.Refused(0, "no call.json")
        // A clearance issued for another call is refused even when the checksum happens to match.
        if (manifest.callId != cleared.callId) throw StopGate.NotCleared(
            "${folder.name}: cleared for ${cleared.callId}, not ${manifest.callId}"
        )
        // The binding is checked before any network call or file write, so a held folder is left
        // exactly as it was.
        when (val binding = binding(folder)) {
            is Binding.To -> {
                // A bound folder is only sent to the archive it is bound to,
                // before any network or local state transition.
                if (destination == null) hold(folder, "archiveUnknown")
                if (binding.archive != destination) hold(folder, "archiveChanged")
            }
            Binding.Damaged -> hold(folder, "archiveUnreadable")
            Binding.None -> Unit
        }
        if (!UploadAttribution.accepts(manifest, null, personId))
            hold(folder, "identity-mismatch")
        // An unattributed folder needs both a local person id and the switchboard's confirmation
        // of membership before it is claimed.
        if (manifest.personId.isEmpty()) {
            if (personId.isNullOrEmpty()) hold(folder, "identity-unavailable")
            // An unattributed folder is claimed only if the switchboard
            // confirms this person was in the call.
            val grants = try {
                val pieces = sender.transport.pieces(manifest.callId)
                pieces != null && pieces.matches(manifest.callId, personId, manifest.peerId)
            } catch (_: IOException) { false }
            if (!grants) hold(folder, "call-membership-unconfirmed")
            // Name the person in call.json, then renew the clearance for the
            // rewritten file's checksum.
            cleared.dispatch(folder) {
                manifest = settingPerson(manifest, personId)
                CallManifest.writeAtomically(folder, "call.json", manifest.toJson())
                // call.json was just rewritten, so a new clearance with its fresh checksum
                // replaces the old one for the guards below.
                current = StopGate.Cleared(
                    cleared.callId,
                    CallManifest.sha256(File(folder, "call.json")),
                    cleared.stops,
                    cleared.revision
                )
            }
        }
        UploadVisibility.settled(folder)
        return sender.captureGuarded(CaptureUploadGate.check(folder, sender, personId, destination))
            .guarded(folder, current).observed(folder).run {
        // personId here is the manifest's, which may have just been set from the caller's id.
        val callId = manifest.callId; val personId = manifest.personId
        // Upload order follows RecordFiles.AUDIO, keeping only the streams the manifest lists.
        val order = RecordFiles.AUDIO.filter { manifest.files[it] != null }
        sweep(folder, manifest)                         // no manifest entry, no file
        // Streams the manifest doesn't list are retired, so a call without
        // audio still finishes cleanly.
        for (name in RecordFiles.AUDIO) if (name !in order) retire(callId, personId, name)
        // With no listed streams, only call.json is retired and a noAudio receipt is written, so
        // archive confirmation later skips this folder.
        if (order.isEmpty()) {
            retire(callId, personId, "call.json")
            writeReceipt(folder, Receipt(stamp(), noAudio = true))
            // Deleted only after the receipt is written.
            File(folder, "upload-failed.json").delete() // a fresh success voids an earlier failure
            UnsentCalls.announce()
            return@run Settled.NO_AUDIO
        }
        // One thread per stream sends all streams at once; maxOf keeps the pool size at least 1.
        val pool: ExecutorService = Executors.newFixedThreadPool(maxOf(1, order.size)) { run ->
            Thread(run, "upload-voice").apply { isDaemon = true }
        }
        val failures = try {
            // invokeAll waits for every stream, and each callable returns its error instead of
            // throwing, so get() never throws here.
            pool.invokeAll(order.map { name -> Callable<Throwable?> {
                try {
                    send(File(folder, name), callId, personId)
                    manifest.files[name]?.let { UploadVisibility.verified(folder, name, it.sha256) }
                    null
                } catch (t: Throwable) { t } // each stream's failure is collected, not thrown
            } }).mapNotNull { it.get() }
        } finally {
            pool.shutdown()
        }
        // A failure that shows is preferred, so the user sees a switchboard refusal or corrupted
        // bytes rather than a local error.
        val failure = failures.firstOrNull { shows(it) } ?: failures.firstOrNull()
        // No receipt unless every stream was sent; a failure the user should
        // see is reported ahead of the others.
        if (failure != null) throw failure

        // call.json goes last, then the call is marked complete.
        send(File(folder, "call.json"), callId, personId)
        // Completion comes only after every stream and call.json were sent, which is what a
        // receipt promises.
        complete(callId, personId)

        writeReceipt(folder, Receipt(stamp()))
        // The failure note is removed only after the receipt exists, so failed() never sees
        // neither file.
        File(folder, "upload-failed.json").delete()    // a fresh success voids an earlier failure
        UploadVisibility.settled(folder)
        UnsentCalls.announce()
        return@run Settled.SENT
        }
    }

    /** Notes why the folder is held, then throws. */
    private fun hold(folder: File, reason: String): Nothing {
        UploadVisibility.note(folder, reason)
        throw UploadError.Held(reason)
    }

    /** Deletes the audio files that the manifest doesn't list. */
    fun sweep(folder: File, m: CallManifest) {
        for (name in RecordFiles.AUDIO) if (m.files[name] == null) File(folder, name).delete()
    }

    /** Whether this failure is one the user should see: a refusal with a
     *  status from the switchboard, or bytes that arrived wrong. */
    fun shows(error: Throwable): Boolean = when (error) {
        is UploadError.Refused -> error.status != 0
        is UploadError.WrongOnArrival -> true
        else -> false
    }

    fun confirmArchive(folder: File, uploader: Uploader): Boolean =
        archiveOutcome(folder, uploader) == ArchiveOutcome.ARCHIVED

    /** Asks the switchboard whether an uploaded call was archived and, once it
     *  was, deletes the local audio. When the switchboard reports the call
     *  gone, the call is sent again if all of its listed audio is still here;
     *  otherwise a loss notice is written and the folder is kept. */
    fun archiveOutcome(
        folder: File,
        uploader: Uploader,
        personId: String? = null,
        destination: String? = null
    ): ArchiveOutcome {
        // A held folder is kept and never reported as an error.
        val lease = try {
            CaptureUploadGate.check(folder, uploader, personId, destination)
        } catch (_: UploadError.Held) {
            return ArchiveOutcome.KEPT
        }
        val observer = uploader.captureGuarded(lease)
        // A person filter applies only when given; an empty or null id checks every folder.
        if (!personId.isNullOrEmpty() && !UploadAttribution.accepts(readManifest(folder), null, personId))
            return ArchiveOutcome.KEPT
        val receipt = readReceipt(folder) ?: return ArchiveOutcome.KEPT
        if (receipt.noAudio || File(folder, GONE).exists()) return ArchiveOutcome.KEPT
        if (receipt.archivedAt == null) {
            val manifest = readManifest(folder) ?: return ArchiveOutcome.KEPT
            if (manifest.personId.isEmpty()) return ArchiveOutcome.KEPT
            val reply = try {
                observer.transport.archived(manifest.callId, manifest.personId)
            } catch (_: Exception) {
                return ArchiveOutcome.KEPT
            }
            if (reply.status == 200 && reply.archived == false && reply.gone == true) {
                // Only when every listed stream is still a file can the call be sent again;
                // otherwise the loss is recorded.
                if (RecordFiles.AUDIO.filter { manifest.files[it] != null }.all { File(folder, it).isFile }) {
                    // Dropping the receipt makes the call unsent again.
                    if (!File(folder, "uploaded.json").delete()) return ArchiveOutcome.KEPT
                    UnsentCalls.announce()
                    return ArchiveOutcome.SEND_AGAIN
                }
                try {
                    CallManifest.writeAtomically(
                        folder,
                        GONE,
                        ManifestJson.pretty(
                            mapOf(
                                "note" to GONE_WORDS,
                                "at" to stamp(),
                                "supportQueued" to false
                            )
                        )
                    )
                } catch (_: IOException) {}
                // Kept either way: a folder with a loss notice is skipped by awaitingArchive and
                // reported by reportGone.
                return ArchiveOutcome.KEPT
            }
            // Any other status, or a reply that is not clearly archived, leaves the folder for a
            // later check.
            if (reply.status != 200 || reply.archived != true) return ArchiveOutcome.KEPT
            val at = reply.at
            // Without an archive time from the switchboard, the local time stands in.
            val updated = receipt.copy(archivedAt = at ?: stamp())
            // If archivedAt cannot be stored, the audio is not deleted, so nothing is lost without
            // a record.
            try {
                writeReceipt(folder, updated)
            } catch (_: IOException) { return ArchiveOutcome.KEPT }
        }

        // Archived: the local audio is no longer needed.
        RecordFiles.AUDIO.forEach { File(folder, it).delete() }
        Mp4Trim.cleanLeftovers(folder)
        // Salvage originals go only once no audio or trim leftovers remain.
        if (!hasAudio(folder)) File(folder, "salvage-originals").deleteRecursively()
        // ARCHIVED is returned only when no audio is left; a file that could not be deleted keeps
        // the folder.
        return if (hasAudio(folder)) ArchiveOutcome.KEPT else ArchiveOutcome.ARCHIVED
    }
}
