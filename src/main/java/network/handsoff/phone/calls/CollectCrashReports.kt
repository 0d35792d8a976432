package network.handsoff.phone.calls

import android.content.Context
import android.os.Build
import java.io.File
import network.handsoff.phone.Probe

// Turn the crashes the handler kept and the recent process exits into
// report bodies, queue them with the ones to suppress, then wake the
// outbox on Hon's scope. A failure to collect is logged and the
// outbox is woken anyway.
fun collectCrashReports(app: Context, reports: CrashReports) {
    try {
        val os = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
        // Crashes the handler kept sit in no-backup storage, so they are never restored onto
        // another device.
        val handlerPending = CrashReports.keptByHandler(File(app.noBackupFilesDir, "crash-pending"))
        val endReasons = CrashReports.exitsOf(app)
        // Both the kept crashes and the exit reasons feed bodies and suppression, so one crash
        // seen twice can be matched.
        val bodies = CrashReports.bodiesFor(handlerPending, endReasons, "0.6.0", os)
        reports.enqueue(bodies, CrashReports.suppressedFor(handlerPending, endReasons, "0.6.0", os))
    } catch (e: Exception) {
        Probe.log.line("hon: crash reports not collected ${e.javaClass.simpleName}")
    }
    // Outside the try, so reports queued on an earlier run are still sent when this collection
    // fails.
    reports.wake(Hon.scope)
}
