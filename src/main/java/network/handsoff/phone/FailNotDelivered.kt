package network.handsoff.phone

import network.handsoff.phone.calls.Hon

/** Reports to the switchboard that telecom refused the call; logs if that report fails. */
suspend fun failNotDelivered(call: RingService.ActiveCall) {
    // A failed report is only logged, so callers never see this exception.
    try {
        Hon.client.failed(call.ring.callId, "telecom_refused")
    } catch (_: Exception) {
        Probe.log.line("failed not delivered ${call.ring.callId}")
    }
}
