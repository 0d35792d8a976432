/*
 * Spreads each change of current audio route: reports it, stores the type on the service and the
 * call, tells the session whether it is the speaker, and hands it to the service's media and the
 * call's live media, each with a route note.
 */
package network.handsoff.phone

import androidx.core.telecom.CallEndpointCompat
import kotlinx.coroutines.flow.FlowCollector

/** Reports the current audio route and passes it on to the session and the media. */
internal class CurrentEndpointCollector(
    private val service: RingService,
    private val call: RingService.ActiveCall,
) : FlowCollector<CallEndpointCompat> {
    override suspend fun emit(compat: CallEndpointCompat) {
        service.p2Emit(call, "p2_endpoint", mapOf("kind" to "current", "type" to P2.endpointTypeName(compat.type)) + service.routeDetail(compat))
        service.routeType = compat.type
        call.endpointType = compat.type
        // Only TYPE_SPEAKER counts as speaker; every other route reports false.
        call.session?.onTelecomSpeaker(compat.type == CallEndpointCompat.TYPE_SPEAKER)
        service.media?.endpointType = compat.type
        service.media?.hearingNote("route", mapOf("type" to P2.endpointTypeName(compat.type)) + service.routeDetail(compat))
        call.liveMedia?.setEndpoint(compat.type)
        call.liveMedia?.hearingNote("route", mapOf("type" to P2.endpointTypeName(compat.type)) + service.routeDetail(compat))
    }
}
