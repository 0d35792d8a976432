package network.handsoff.phone.ui

import android.content.Context
import java.io.File
import java.time.Instant
import network.handsoff.phone.Probe
import network.handsoff.phone.record.CallRecorderImpl
import network.handsoff.phone.record.RecordSalvage
import network.handsoff.phone.record.UploadScheduler

/**
 * Recover the held recording in [about] from its own files, log the outcome,
 * then kick the uploader.
 *
 * The salvage only runs while no call or other recovery owns the folder.
 */
fun salvageRecording(
    recorder: CallRecorderImpl,
    about: String,
    ctx: Context,
    callsRoot: File,
) {
    val what = try {
        // When ifUnowned gives null because the folder is held, the elvis supplies the log text
        // and no salvage runs.
        recorder.ifUnowned(about) { salvageOnce(callsRoot, about, recorder) }
            ?: "a call or a recovery holds this folder"
    } catch (failed: Exception) {
        // Log the failure instead of throwing.
        failed.toString()
    }
    Probe.log.line("salvage $about: $what")
    // The uploader is kicked whatever the outcome, even after a failure or a held folder.
    UploadScheduler.kick(ctx.applicationContext)
}

private fun salvageOnce(
    callsRoot: File,
    about: String,
    recorder: CallRecorderImpl,
): RecordSalvage.Result {
    // The salvage works on the folder named by about under callsRoot, with the recorder's cutoff
    // queue and the current time.
    return RecordSalvage.run(File(callsRoot, about), recorder.cutoffs, Instant.now())
}
