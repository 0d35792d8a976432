package network.handsoff.phone.record

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Drives the [UploadWorker] through WorkManager. Three kinds of pass:
 *
 *  - The **immediate** pass, constrained only on a connected network. No delay.
 *  - The **delayed** re-check, one per slot, carrying the attempt number in its input.
 *  - The **armed** pass, one per slot, carrying the armed flag in its input.
 */
object UploadScheduler {
    private const val TAG = "HonRecord"

    const val NOW = "hon-upload-now"
    const val LATER = "hon-upload-later"
    private const val ARMED_NAME = "hon-upload-armed"

    // The worker's input data keys.
    const val ATTEMPT = "attempt"
    const val SLOT = "slot"
    const val ARMED = "armed"

    /** Default delay before an armed pass runs. */
    const val ARMED_AFTER_SECONDS = 180L

    /**
     * Shared by every request shape, so no pass of any kind starts without a connected network.
     */
    private val networkConstraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /**
     * Kick an immediate best-effort pass. `APPEND_OR_REPLACE` so the new request waits
     * behind any pending pass rather than cancelling it.
     */
    fun kick(context: Context) {
        // Only the application context is handed on, so no activity or service context is kept
        // alive by WorkManager.
        val context = context.applicationContext
        // A single unique name for every immediate pass, so kicks chain behind one another instead
        // of running side by side.
        WorkManager.getInstance(context).enqueueUniqueWork(
            NOW,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            kickRequest()
        )
        Log.i(TAG, "upload pass requested")
    }

    // The request shapes for the immediate and the delayed pass.
    internal fun kickRequest(): OneTimeWorkRequest = OneTimeWorkRequestBuilder<UploadWorker>()
        .setConstraints(networkConstraints)
        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        .build()

    internal fun passRequest(
        delaySeconds: Long,
        attempt: Int,
        slot: Int,
        armed: Boolean,
    ): OneTimeWorkRequest {
        // Input holds either ARMED or ATTEMPT, never both, so the worker can tell an armed pass
        // from a re-check by which key is present; SLOT is always set.
        val input = Data.Builder()
            .apply { if (armed) putBoolean(ARMED, true) else putInt(ATTEMPT, attempt) }
            .putInt(SLOT, slot)
            .build()
        return OneTimeWorkRequestBuilder<UploadWorker>()
            .setConstraints(networkConstraints)
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setInputData(input)
            .build()
    }

    /**
     * Schedule a DELAYED best-effort pass that runs only after `delaySeconds`; the
     * current [attempt] is passed on so the next delay can back off. Replacing by name:
     * at most one pending re-check per slot, so repeated failures don't stack timers.
     *
     * The [slot] travels back to the worker and into the replace name, so concurrent
     * calls don't replace or cancel each other's re-check.
     */
    fun later(context: Context, attempt: Int, delaySeconds: Long = UploadBackoff.seconds(attempt), slot: Int = 0) {
        val context = context.applicationContext
        later(WorkManagerWork(context), attempt, delaySeconds, slot)
    }

    internal fun later(work: UniqueWork, attempt: Int, delaySeconds: Long = UploadBackoff.seconds(attempt), slot: Int = 0) {
        // The replace name carries the slot, so a re-check for slot 1 never replaces one pending
        // for slot 0; the same slot always does.
        work.replace("$LATER-$slot", delaySeconds, attempt, slot, false)
        work.note("next upload pass in $delaySeconds s (attempt $attempt, slot $slot)")
    }

    /** Cancel the pending delayed re-check for one slot, if any. */
    fun noMore(context: Context, slot: Int) {
        noMore(WorkManagerWork(context.applicationContext), slot)
    }

    internal fun noMore(work: UniqueWork, slot: Int) {
        // Cancels only this slot's delayed re-check; armed passes and the immediate chain are left
        // as they are.
        work.cancel("$LATER-$slot")
    }

    /**
     * Arm a pass that runs after [delaySeconds] with the armed flag set instead of an
     * attempt number. Replacing by name keeps repeated arming from stacking timers.
     *
     * [slot] goes into the name so arming one slot does not replace another slot's
     * armed pass.
     */
    fun arm(context: Context, slot: Int = 0, delaySeconds: Long = ARMED_AFTER_SECONDS) {
        val context = context.applicationContext
        arm(WorkManagerWork(context), slot, delaySeconds)
    }

    internal fun arm(work: UniqueWork, slot: Int = 0, delaySeconds: Long = ARMED_AFTER_SECONDS) {
        // The attempt is passed as 0 only to fill the argument: with the armed flag set,
        // passRequest puts ARMED and never ATTEMPT into the input.
        work.replace(armedName(slot), delaySeconds, 0, slot, true)
        work.note("upload pass armed in $delaySeconds s (slot $slot)")
    }

    /**
     * For example, slot 2 gives "hon-upload-armed-2", a name distinct from "hon-upload-later-2",
     * so arming and re-checking the same slot never replace each other.
     */
    internal fun armedName(slot: Int) = "$ARMED_NAME-$slot"
}
