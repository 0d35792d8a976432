package network.handsoff.phone

import androidx.core.telecom.CallControlScope

/** Watch which routes exist, and note the current route alongside them. */
suspend fun RingService.watchAvailableEndpoints(scope: CallControlScope, call: RingService.ActiveCall) =
    scope.availableEndpoints.collect(AvailableEndpointsCollector(this, call))
