package network.handsoff.phone

import androidx.core.telecom.CallControlScope

/** Watch where the audio is actually being routed, and keep the live call in step. */
suspend fun RingService.watchCurrentEndpoint(scope: CallControlScope, call: RingService.ActiveCall) =
    scope.currentCallEndpoint.collect(CurrentEndpointCollector(this, call))
