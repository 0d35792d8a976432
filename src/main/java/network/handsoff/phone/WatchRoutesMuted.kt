package network.handsoff.phone

import androidx.core.telecom.CallControlScope

/** Collects the call's mute state into a [MuteCollector]. */
class WatchRoutesMuted(
    private val callScope: CallControlScope,
    private val service: RingService,
    private val call: RingService.ActiveCall,
) {
    suspend fun run() {
        // Suspends until the mute flow completes or this coroutine is cancelled.
        callScope.isMuted.collect(MuteCollector(service, call))
    }
}
