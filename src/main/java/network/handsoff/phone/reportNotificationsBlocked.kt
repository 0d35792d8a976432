package network.handsoff.phone

import network.handsoff.phone.calls.Hon

/**
 * Reports that the call could not be delivered because notifications are blocked.
 */
internal suspend fun reportNotificationsBlocked(id: String) {
    // A failed report is only logged and never rethrown to the caller.
    try {
        Hon.client.failed(id, "notifications_blocked")
    } catch (e: Exception) {
        Probe.log.line("failed not delivered $id")
    }
}
