package network.handsoff.phone.record

import network.handsoff.phone.CallManifest
import network.handsoff.phone.ManifestJson
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.time.Instant

/**
 * Small telemetry sidecars per call folder, and the snapshot built from them: a hold,
 * a refusal, an unknown identity and the last transport answer stay legible for every
 * folder still waiting to upload.
 */
object UploadVisibility {
    const val STATE = "upload-state.json"
    const val ATTEMPT = "upload-attempt.json"
    const val PROGRESS = "upload-progress.json"

    private val lock = Any()
    // Last written (kind, status) per folder, and when: an unchanged answer is rewritten
    // at most once every two seconds, but a changed one always writes, as does a
    // transport-error answer.
    private val lastWritten = HashMap<String, Triple<String, Int?, Long>>()

    /**
     * Milliseconds are cut down to whole seconds, so 1500 ms and 1999 ms both print as the same
     * instant.
     */
    private fun iso(ms: Long): String = Instant.ofEpochSecond(ms / 1000).toString()

    private fun readObj(file: File): Map<String, Any?>? =
        try { Json.obj(file.readText()) } catch (_: IOException) { null }

    private fun write(folder: File, name: String, tree: Map<String, Any?>) {
        try {
            CallManifest.writeAtomically(folder, name, ManifestJson.pretty(tree))
        } catch (_: IOException) {
            // Best-effort: a telemetry write failing must not fail the pass that merely
            // wanted to record itself.
        }
    }

    /** The folder cannot move yet, and this is why. Only a CHANGED reason is written,
     *  so a hold repeated on every pass keeps its original `at`. */
    fun note(folder: File, reason: String, nowMs: Long = System.currentTimeMillis()) {
        synchronized(lock) {
            // Comparing against the file on disk, not memory, keeps the check correct across
            // process restarts; an unreadable file reads as null and is rewritten.
            if (readObj(File(folder, STATE))?.get("reason") == reason) return
            write(folder, STATE, linkedMapOf("reason" to reason, "at" to iso(nowMs)))
        }
    }

    /** Clear a report only if it still names this reason. */
    fun resolved(folder: File, reason: String) = synchronized(lock) {
        if (readObj(File(folder, STATE))?.get("reason") == reason) File(folder, STATE).delete()
    }

    /** Drop the queue-state report of a folder whose upload has settled. */
    fun settled(folder: File) {
        synchronized(lock) { File(folder, STATE).delete() }
    }

    /** Record the latest upload attempt: its kind, its status and the answer.
     *
     *  [failedToReach] records the ANSWER, not just the status: a `null` status alone
     *  does not tell a transport error from an HTTP answer without one. */
    fun attempt(folder: File, kind: String, status: Int?, failedToReach: Boolean, nowMs: Long = System.currentTimeMillis()) {
        synchronized(lock) {
            val last = lastWritten[folder.path]
            // A transport error is always recorded.
            if (last != null && last.first == kind && last.second == status &&
                nowMs - last.third < 2_000 && !failedToReach
            ) return
            // The in-memory timestamp is updated even if the file write below fails, since write
            // swallows IOException.
            lastWritten[folder.path] = Triple(kind, status, nowMs)
            write(folder, ATTEMPT, linkedMapOf(
                "at" to iso(nowMs), "kind" to kind, "status" to status,
                "answer" to if (failedToReach) "transport-error" else "http",
            ))
        }
    }

    /** A piece was acknowledged: record its digest per audio file in the progress
     *  sidecar, rewriting it only when the digest changed. */
    fun verified(folder: File, file: String, sha256: String, nowMs: Long = System.currentTimeMillis()) {
        // Only audio file names get a digest; call.json and sidecars are ignored.
        if (file !in RecordFiles.AUDIO) return
        synchronized(lock) {
            // A missing, unreadable or mistyped files map starts empty, so one bad progress file
            // loses earlier digests on the next write.
            val files = LinkedHashMap<String, Any?>(
                readObj(File(folder, PROGRESS))?.get("files") as? Map<String, Any?> ?: emptyMap())
            if (files[file] != sha256) {
                files[file] = sha256
                write(folder, PROGRESS, linkedMapOf("at" to iso(nowMs), "files" to files))
            }
        }
    }

    private fun lastProgress(folder: File): String? = readObj(File(folder, PROGRESS))?.get("at") as? String

    /**
     * A missing or malformed timestamp answers null rather than throwing, so one bad sidecar
     * cannot fail the snapshot.
     */
    private fun epoch(iso: String?): Long? = try { iso?.let { Instant.parse(it).toEpochMilli() } } catch (_: Exception) { null }

    /** Why a folder cannot move at this moment, or null when it can. */
    private fun holdReason(folder: File, manifestOk: Boolean, manifestExists: Boolean, live: Boolean): String? {
        (readObj(File(folder, STATE))?.get("reason") as? String)?.let { return it }
        if (File(folder, "held.json").exists()) return "cutoff-held"
        // A manifest on disk that cannot be read is a different case from one that was
        // never written; only the latter, outside a live call, may need salvage.
        if (!manifestExists && !live && SalvagePending.read(folder) != null) return "recovery-needs-salvage"
        // With no manifest and no salvage record, nothing holds the folder.
        if (!manifestExists) return null
        return if (manifestOk) null else "manifest-unreadable"
    }

    /**
     * The snapshot body: one entry per call folder still waiting to upload, built from
     * its manifest and sidecar files, plus when the queue last moved.
     */
    fun snapshot(
        calls: File,
        build: String,
        signedIn: Boolean,
        identityKnown: Boolean,
        nowMs: Long = System.currentTimeMillis(),
        isLive: (String) -> Boolean = { false },
    ): Map<String, Any?> {
        // Hidden folders are skipped, as are plain files in the calls directory.
        val files = calls.listFiles(FileFilter { it.isDirectory && !it.name.startsWith(".") })
        val folders = files.orEmpty().sortedBy { it.name }
        val entries = folders.mapNotNull { folder ->
            if (File(folder, "uploaded.json").exists()) return@mapNotNull null // landed
            val owedFiles = (listOf("call.json") + RecordFiles.AUDIO).filter { File(folder, it).exists() }
            if (owedFiles.isEmpty()) return@mapNotNull null // not a call folder

            val manifestExists = File(folder, "call.json").exists()
            val manifest = UploadFolder.readManifest(folder)
            val live = isLive(folder.name)
            // The clock starts when the call ended; without a readable end, at the
            // oldest owed file.
            val since = manifest?.endedAt?.toEpochMilli()
                ?: owedFiles.minOf { File(folder, it).lastModified() }
            val hold = holdReason(folder, manifest != null, manifestExists, live)
            val refused = readObj(File(folder, "upload-failed.json"))
            // A person id in the manifest counts as attributed even when the account identity is
            // unknown.
            val attributed = !manifest?.personId.isNullOrEmpty() || identityKnown
            linkedMapOf<String, Any?>(
                "callId" to folder.name,
                "fileCount" to owedFiles.size,
                "oldestWaitingSince" to iso(since),
                "manifest" to when {
                    manifest != null -> "readable"
                    manifestExists -> "unreadable"
                    else -> "missing"
                },
                "live" to live,
                "identityKnown" to attributed,
                "refused" to File(folder, "upload-failed.json").exists(),
                "refusedAt" to ((refused?.get("at") as? String)?.let(::epoch)?.let(::iso)),
                "lastAttempt" to readObj(File(folder, ATTEMPT)),
                "hold" to (hold != null),
                "holdReason" to hold,
                "queueState" to readObj(File(folder, STATE)),
                "lastProgressAt" to lastProgress(folder),
            )
        }

        // The latest evidence that anything moved for the queue: progress or a receipt.
        val last = folders.flatMap { listOf(epoch(lastProgress(it)), epoch(UploadFolder.readReceipt(it)?.uploadedAt)) }
            .filterNotNull().maxOrNull()

        return linkedMapOf(
            "build" to build,
            "at" to iso(nowMs),
            "identityKnown" to identityKnown,
            "signedIn" to signedIn,
            // listFiles() answers null when the directory cannot be read or is missing.
            "scanReadable" to (files != null || !calls.exists()),
            "calls" to entries,
            "lastProgressAt" to last?.let(::iso),
        )
    }
}
