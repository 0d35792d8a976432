/*
 * Schedules and cancels named upload work through WorkManager, building each request with
 * UploadScheduler.passRequest, and writes notes to the Android log under the "HonRecord" tag.
 */
package network.handsoff.phone.record

import android.content.Context
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager

/** Android adapter over unique WorkManager scheduling. */
class WorkManagerWork(private val context: Context) : UniqueWork {
    override fun replace(
        name: String,
        delaySeconds: Long,
        attempt: Int,
        slot: Int,
        armed: Boolean,
    ) {
        // REPLACE cancels any pending or running work already under this name before enqueuing, so
        // each name keeps only its latest request.
        WorkManager.getInstance(context).enqueueUniqueWork(
            name,
            ExistingWorkPolicy.REPLACE,
            UploadScheduler.passRequest(delaySeconds, attempt, slot, armed),
        )
    }

    override fun cancel(name: String) {
        WorkManager.getInstance(context).cancelUniqueWork(name)
    }

    override fun note(line: String) {
        Log.i("HonRecord", line)
    }
}
