package network.handsoff.phone.calls

import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Waits up to 300 ms for the stop to be written on the phone. If it was
 * not, the stop is marked unsaved, handed to keepSaving and the retry job
 * is started; a write that was only slow is still waited for and reported
 * through onSavedLater once it succeeds.
 */
internal fun CallSession.watchWithdrawal(write: Future<Boolean>) {
    // Runs on the IO dispatcher because the blocking get can hold the thread for up to 300 ms, and
    // for the whole write once it has timed out.
    scope.launch(Dispatchers.IO) {
        val written = try {
            // Null means the write did not finish in time; false means it finished without saving
            // or threw.
            write.get(300, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            null
        } catch (_: Exception) {
            false // the write failed: not saved on the phone
        }
        if (written == true) return@launch // saved on the phone: nothing more to do

        withdrawalSaved = false
        stopUnsaved = true
        note("stop not saved on the phone yet")
        keepSaving(callId) { onSavedLater() }
        // Relaunched on the scope's own dispatcher so the screen refresh and retry job do not run
        // on the IO thread.
        scope.launch { refreshRecordingScreen(); startRetryJob() }
        // timed out: wait for the write to finish and report it late
        if (written == null) {
            // Blocks with no limit; any failure here counts as not saved, so onSavedLater is not
            // called.
            val lateWrite = try { write.get()!! } catch (_: Exception) { false }
            if (lateWrite) scope.launch { onSavedLater() }
        }
    }
}
