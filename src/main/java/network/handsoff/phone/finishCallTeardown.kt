/*
 * Tears down an ended call in a fixed order, logging each bounded wait that overruns and then
 * moving on. Blocking waits run on Dispatchers.IO, while the session wait uses a coroutine
 * timeout. Live media is then closed and cleared. The service drops its foreground notification
 * and stops only when service.active is null.
 */
package network.handsoff.phone

import android.app.Service.STOP_FOREGROUND_REMOVE
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import network.handsoff.phone.RingService.ActiveCall

internal suspend fun finishCallTeardown(call: ActiveCall, service: RingService) {
    // Each step is bounded: recording close, then the upload drain, then the session's close.
    if (call.live && !withContext(Dispatchers.IO) { awaitRecordingClose() }) {
        Probe.log.line(
            "recording close still pending after 10000 ms",
        )
    }
    if (!withContext(Dispatchers.IO) { drainUploadsBounded() }) {
        Probe.log.line(
            "events still unsent 15000 ms after the end of ${call.ring.callId}",
        )
    }
    // A call without a session skips this wait entirely.
    call.session?.let { session ->
        if (
            withTimeoutOrNull(15000L) { awaitSessionClosed(session) }
                == null
        ) {
            Probe.log.line(
                "end of ${call.ring.callId} still being told " +
                    "15000 ms later",
            )
        }
    }
    call.liveMedia?.close()
    call.liveMedia = null
    if (service.active == null) {
        service.stopForeground(STOP_FOREGROUND_REMOVE)
        service.stopSelf()
    }
}
