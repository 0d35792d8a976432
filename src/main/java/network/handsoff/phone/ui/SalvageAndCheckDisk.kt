package network.handsoff.phone.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.handsoff.phone.record.CallRecorderImpl

/**
 * Recover one held recording off the main thread, then read back whether a
 * full disk made the work fail. The check runs in the [finally], so it also
 * runs when the salvage throws.
 */
suspend fun salvageAndCheckDisk(
    salvaging: MutableState<Boolean>,
    recorder: CallRecorderImpl,
    about: String,
    ctx: Context,
    callsRoot: File,
    diskFailure: MutableState<OutsideAsk?>,
) {
    salvaging.value = true
    try {
        // The salvage does file work, so it runs on the IO dispatcher rather than the caller's
        // thread.
        withContext(Dispatchers.IO) { salvageRecording(recorder, about, ctx, callsRoot) }
    } finally {
        // Cleared before the disk read, so the busy flag drops even if reading the disk failure
        // throws.
        salvaging.value = false
        readDiskFailure(callsRoot, diskFailure)
    }
}
