/*
 * Holds one call's telecom scope, service and ActiveCall, so the current-endpoint watch runs as a
 * single suspending call.
 */
package network.handsoff.phone

import androidx.core.telecom.CallControlScope

/** Collects the call's current route through [watchCurrentEndpoint]. */
class WatchCurrentRoute(
    private val callScope: CallControlScope,
    private val service: RingService,
    private val call: RingService.ActiveCall,
) {
    suspend fun run() = service.watchCurrentEndpoint(callScope, call)
}
