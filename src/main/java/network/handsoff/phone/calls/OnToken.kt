package network.handsoff.phone.calls

import androidx.core.app.NotificationManagerCompat
import network.handsoff.phone.Probe

suspend fun onToken(token: String) {

    /*
     * Register the token for rings first, then report whether
     * notifications are allowed for the same token.
     */
    val kept = Hon.push.registerUntilTaken(token, Hon.takeoverWanted)
    // The takeover request is cleared only once rings are confirmed, so any other result retries
    // it with the next token.
    if (kept is RingRegistration.Rings) Hon.takeoverWanted = false
    Probe.log.line("hon: ring registration ...${token.takeLast(6)} -> $kept")
    // The permission is read after ring registration, so the alert report uses the token just
    // registered.
    val allowed =
        NotificationManagerCompat.from(Hon.appContext).areNotificationsEnabled()
    Hon.push.registerAlert(token, allowed)
}
