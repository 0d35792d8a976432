/*
 * Runs one upload pass. It builds an HTTP-backed Uploader, drains the queue through it, then
 * reports vanished folders, cutoff refusals and still-failed uploads to support. It passes the
 * drain result and any unsent support work to UploadFollowUp.decide. The Outcome carries the queue
 * result, the chosen next step and whether support reports still wait.
 */
package network.handsoff.phone.record

import java.io.File
import network.handsoff.phone.seams.DeviceCredentials
import network.handsoff.phone.seams.SupportPort

/**
 * Ordinary upload bookkeeping after one drain. Owns no gate and no disposition
 * rules; [Uploader]/[UploadQueue]/[UploadFollowUp] own those.
 */
internal object UploadPass {
    class Outcome(val result: UploadQueue.Result, val next: UploadFollowUp.Next, val supportWaiting: Boolean)

    /** Support report kind for a stop cutoff that is being held back. */
    const val STOP_CUT_HELD = "stopCutHeld"

    /**
     * stopped is read by the Uploader during the drain and again at the end, so a stop raised
     * mid-pass makes decide return Leave.
     */
    fun run(
        calls: File,
        recorder: CallRecorderImpl,
        queue: UploadQueue,
        credentials: DeviceCredentials,
        support: SupportPort,
        attempt: Int,
        stopped: () -> Boolean,
        http: HttpClient = UrlConnectionHttp,
        flushSupport: () -> Boolean = { false },
        destination: () -> String? = { null },
        captureAgreement: (String, String, String) -> Boolean = { _, _, _ -> false },
    ): Outcome {
        val uploader = Uploader(
            HttpUploadTransport(
                credentials,
                http,
                captureAgreement,
            ),
            stopped = stopped,
        )
        val result = queue.run(
            calls = calls,
            uploader = uploader,
            personId = { credentials.personId() },
            cutoffs = recorder.line,
            sender = recorder.line,
            beforeAll = { recorder.recoverNow(kick = false) },
            onStuck = { callId, why -> support.report(callId, STOP_CUT_HELD, why) },
            owned = recorder::owns,
            destination = destination,
        )
        // supportPending only ever turns true here; once true it makes decide choose Retry.
        var supportPending = UploadFolder.reportGone(calls, support)
        if (recorder.cutoffs.reportRefusals(support)) supportPending = true
        // Re-check each failed upload of this person against the gate; one still
        // held is skipped, the rest are reported to support.
        val personId = credentials.personId()?.takeIf { it.isNotEmpty() }
        // A null or empty personId skips the failed-upload check entirely.
        for (folder in if (personId != null) UploadFolder.failed(calls, personId) else emptyList()) {
            try {
                // A folder the gate still holds throws Held and is skipped without a report.
                CaptureUploadGate.check(folder, uploader, personId, destination())
            } catch (held: UploadError.Held) {
                continue
            }
            if (File(folder, "held.json").exists()) continue
            try {
                support.report(folder.name, "uploadFailed",
                    File(folder, "upload-failed.json").readText())
            } catch (e: Exception) {
                // A report that throws keeps supportPending set, so the schedule rearms instead of
                // standing down.
                supportPending = true
            }
        }
        if (flushSupport()) supportPending = true
        UnsentCalls.announce()
        // Example: nothing waiting, awaitingMac non-empty and attempt 3 give Poll with attempt
        // 1001, delayed by archivePollSeconds(0).
        val next = UploadFollowUp.decide(
            waiting = result.waiting.isNotEmpty(),
            stopsWaiting = result.stopsWaiting > 0,
            supportWaiting = supportPending,
            awaitingMac = result.awaitingMac.isNotEmpty(),
            attempt = attempt,
            stopped = stopped(),
        )
        return Outcome(result, next, supportPending)
    }
}
