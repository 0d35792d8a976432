package network.handsoff.phone

import android.telecom.DisconnectCause

/** Passes a disconnect made by the system on to the call as a SystemDisconnect action. */
fun reportSystemDisconnect(call: RingService.ActiveCall, cause: DisconnectCause) {
    // trySend never suspends, so a full or closed channel drops the disconnect silently.
    call.actions.trySend(RingService.CallAction.SystemDisconnect(cause.code))
}
