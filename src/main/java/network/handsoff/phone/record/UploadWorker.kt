/*
 * Runs one upload pass each time WorkManager starts the worker. It builds an UploadPassStep from
 * the worker's input data and gives it a live-call check and an ordinary pass that drains the
 * upload queue through UploadPass.run. It reports success once the step returns.
 */
package network.handsoff.phone.record

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

/// The durable upload worker: one drain pass per run, stopping cleanly on `isStopped`.
class UploadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // The same `attempt` input goes both to the step and to UploadPass.run; `slot` and `armed`
        // read as 0 and false when the input data lacks them.
        UploadPassStep(
            work = WorkManagerWork(applicationContext),
            liveCall = { RecordRuntime.recorder?.hasLiveCall() == true },
            ordinary = {
                val recorder = RecordRuntime.recorder
                val creds = RecordRuntime.credentials()
                if (recorder == null || creds == null) {
                    // The identity is not installed yet; there is nothing to drain with.
                    Log.i("HonRecord", "upload pass: the identity is not installed yet")
                    // Recorder and credentials are read from RecordRuntime on every run, so a
                    // later run can find them installed.
                    null
                } else {
                    // `{ isStopped }` is passed as a lambda, so the pass can check for
                    // cancellation while it drains, not only at its start.
                    UploadPass.run(
                        RecordRuntime.callsRoot(applicationContext), recorder, RecordRuntime.uploadQueue(),
                        creds, RecordRuntime.support, inputData.getInt("attempt", 0), { isStopped },
                        flushSupport = RecordRuntime.flushSupport,
                        destination = RecordRuntime.destination,
                        captureAgreement = RecordRuntime.captureAgreement)
                }
            },
        ).run(
            attempt = inputData.getInt("attempt", 0),
            slot = inputData.getInt("slot", 0),
            armed = inputData.getBoolean("armed", false))
        // Every outcome of the pass maps to success; no retry or failure result is returned to
        // WorkManager from here.
        return Result.success()
    }
}
