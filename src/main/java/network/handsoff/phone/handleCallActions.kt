package network.handsoff.phone

import androidx.core.telecom.CallControlScope
import kotlin.jvm.internal.Ref
import network.handsoff.phone.RingService.ActiveCall
import network.handsoff.phone.RingService.CallAction

/**
 * Handles the call's queued actions until a hangup or a system disconnect.
 */
internal suspend fun handleCallActions(
    call: ActiveCall,
    reason: Ref.ObjectRef<String>,
    service: RingService,
    scope: CallControlScope,
) {
    // Returns only on SystemDisconnect or Hangup, after setting reason for the caller to read.
    while (true) {
        // Suspends until the next queued action arrives. Route requests keep the loop running.
        when (val action = call.actions.receive()) {
            is CallAction.SystemDisconnect -> {
                reason.element = "system_disconnect:${action.cause}"
                break
            }
            is CallAction.Hangup -> {
                reason.element = "hangup"
                break
            }
            is CallAction.Route ->
                service.requestRoute(scope, call, action.type)
            // Any other action is ignored and the next one awaited.
            else -> Unit
        }
    }
}
