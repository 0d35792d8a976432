package network.handsoff.phone

import network.handsoff.phone.RingService.ActiveCall
import network.handsoff.phone.calls.Hon

/**
 * Hands the call to the focus refusal, together with the caller's name.
 */
internal suspend fun refuseFocus(id: String, call: ActiveCall) {
    // Any exception from the refusal reaches the caller unhandled.
    Hon.focusRefusal.refuse(id, call.ring.callerName)
}
