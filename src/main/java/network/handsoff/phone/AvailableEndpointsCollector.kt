/*
 * Stores each newly available route list on the service, reports its route types, and notes the
 * current route, with its detail looked up in that list.
 */
package network.handsoff.phone

import androidx.core.telecom.CallEndpointCompat
import kotlinx.coroutines.flow.FlowCollector

internal class AvailableEndpointsCollector(
    private val service: RingService,
    private val call: RingService.ActiveCall,
) : FlowCollector<List<CallEndpointCompat>> {
    override suspend fun emit(list: List<CallEndpointCompat>) {
        service.endpoints = list
        service.p2Emit(call, "p2_endpoint", mapOf("kind" to "available", "types" to list.joinToString(",") { P2.endpointTypeName(it.type) }))
        // With no current route, the type note is blank and routeDetail gets null.
        call.liveMedia?.hearingNote(
            "route",
            mapOf("type" to (service.routeType?.let(P2::endpointTypeName) ?: "")) +
                service.routeDetail(list.find { it.type == service.routeType })
        )
    }
}
