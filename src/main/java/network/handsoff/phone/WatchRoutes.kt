package network.handsoff.phone

import androidx.core.telecom.CallControlScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Watches the call's [CallControlScope] flows on behalf of [service], one collector per flow. */
class WatchRoutes(
    private val callScope: CallControlScope,
    private val service: RingService,
    private val call: RingService.ActiveCall,
) {
    /** Runs the three collectors concurrently, each on its own child coroutine of [scope]. */
    suspend fun run(scope: CoroutineScope) = launchCollectors(scope)

    /**
     * launch returns at once, so run does not wait for the collectors; they live until the flows
     * end or scope is cancelled.
     */
    private fun launchCollectors(scope: CoroutineScope) {
        // Separate coroutines, because each collect suspends indefinitely and would block the
        // next.
        scope.launch { WatchCurrentRoute(callScope, service, call).run() }
        scope.launch { WatchAvailableRoutes(callScope, service, call).run() }
        scope.launch { WatchRoutesMuted(callScope, service, call).run() }
    }
}
