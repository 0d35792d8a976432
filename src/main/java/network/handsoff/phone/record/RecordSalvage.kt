package network.handsoff.phone.record

import java.io.File
import java.io.IOException
import java.time.Instant

/**
 * Rebuilds a call folder whose salvage is pending but whose manifest has not
 * landed. The originals are kept aside in [ORIGINALS] on first touch, put back
 * before each attempt, and put back again when the rebuild fails.
 */
object RecordSalvage {
    /** Where an attempt's originals wait out a rebuild. */
    const val ORIGINALS = "salvage-originals"

    sealed class Result {
        /** Nothing pending, or the manifest is already there. */
        object NotPending : Result()
        /** The call was rebuilt: [kept] files, [omitted] left out. */
        data class Salvaged(val kept: List<String>, val omitted: List<String>) : Result()
        /** The salvage could not finish, with the reason. */
        data class Failed(val why: String) : Result()
    }

    fun run(
        folder: File,
        cutoffs: CutoffQueue?,
        now: Instant,
        /** Scans and repairs one call folder. */
        scan: (File) -> CallCloser.Scanned? = CallCloser::scanAndRepair,
    ): Result {
        // Runs under [RecordRecovery]'s exclusive section.
        val result = RecordRecovery.exclusive { salvage(folder, cutoffs, now, scan) }
        // Announced after leaving the exclusive section, whatever the result.
        UnsentCalls.announce()
        return result
    }

    private fun salvage(
        folder: File, cutoffs: CutoffQueue?, now: Instant,
        scan: (File) -> CallCloser.Scanned?,
    ): Result {
        SalvagePending.read(folder) ?: return Result.NotPending
        // A manifest already present means an earlier pass finished, so a repeat call changes
        // nothing.
        if (File(folder, "call.json").exists()) return Result.NotPending

        val kept = File(folder, ORIGINALS)
        val files = RecordFiles.AUDIO + "record.open.json"
        // The kept journal marks that the originals were saved; until it exists, every retry
        // copies aside again.
        if (!File(kept, "record.open.json").exists()) {
            if (!File(folder, "record.open.json").exists()) {
                return Result.Failed("the call's journal is gone")
            }
            // First touch: copy the call's files aside without replacing any kept one.
            try {
                kept.mkdirs()
                files.forEach { name ->
                    val src = File(folder, name)
                    // No overwrite here, so a partial copy left by an interrupted first touch
                    // keeps what it already saved.
                    if (src.exists()) copy(src, File(kept, name), false)
                }
            } catch (e: IOException) {
                return Result.Failed("keeping the originals: ${e.message}")
            }
        }

        // Every attempt starts from the originals, so a rebuild that half-ran earlier cannot leave
        // its output behind.
        try {
            files.forEach { name ->
                val src = File(kept, name)
                if (src.exists()) copy(src, File(folder, name), true)
            }
        } catch (e: IOException) {
            return Result.Failed("putting the originals back: ${e.message}")
        }

        // Read only as a check; an unreadable journal fails before recovery touches the folder.
        RecordJournal.read(folder)
            ?: return Result.Failed("the call's journal cannot be read")
        // A failed rebuild puts the originals back.
        val outcome = try {
            RecordRecovery.recover(folder, cutoffs, now, scan, isolate = true)
        } catch (e: Throwable) {
            // Any throwable, not only IOException, puts the originals back before failing.
            restore(folder, kept, files)
            return Result.Failed("${e.javaClass.simpleName}: ${e.message}")
        }
        val manifest = outcome.manifest
            ?: return Result.Failed("nothing could be saved").also { restore(folder, kept, files) }
        return Result.Salvaged(manifest.files.keys.toList(), outcome.omitted)
    }

    /** Puts every kept original back into [folder], best effort. */
    private fun restore(folder: File, kept: File, names: List<String>) {
        names.forEach { name ->
            val src = File(kept, name)
            if (src.exists()) {
                try {
                    copy(src, File(folder, name), true)
                } catch (e: IOException) {
                }
            }
        }
    }

    /** Copies through a temporary file and renames it into place. */
    private fun copy(src: File, dst: File, overwrite: Boolean) {
        if (!dst.exists() || overwrite) {
            val tmp = File(dst.parentFile, ".tmp-" + dst.name)
            // Clears a temp file left by an earlier interrupted copy.
            tmp.delete()
            src.copyTo(tmp, overwrite = true)
            // Some filesystems will not rename over an existing file, so the target is deleted and
            // the rename tried once more.
            if (!tmp.renameTo(dst)) {
                dst.delete()
                if (!tmp.renameTo(dst)) {
                    throw IOException("could not move ${dst.name} into place")
                }
            }
        }
    }
}
