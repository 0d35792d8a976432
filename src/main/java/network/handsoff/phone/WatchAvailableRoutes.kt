/*
 * Holds one call's telecom scope, service and ActiveCall, so the available-endpoint watch runs as
 * a single suspending call.
 */
package network.handsoff.phone

import androidx.core.telecom.CallControlScope

/** Collects the call's available routes through [watchAvailableEndpoints]. */
class WatchAvailableRoutes(
    private val callScope: CallControlScope,
    private val service: RingService,
    private val call: RingService.ActiveCall,
) {
    suspend fun run() = service.watchAvailableEndpoints(callScope, call)
}
