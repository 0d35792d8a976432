package network.handsoff.phone

import kotlinx.coroutines.flow.FlowCollector

/** Reports mute changes and applies them to the media and to the call's mute state. */
internal class MuteCollector(
    private val service: RingService,
    private val call: RingService.ActiveCall,
) : FlowCollector<Boolean> {
    override suspend fun emit(muted: Boolean) {
        // The mute change is reported first, then applied to the media and recorded on the call.
        service.p2Emit(call, "p2_mute", mapOf("muted" to muted))
        service.media?.setMuted(muted)
        call.mute.heard(muted)
    }
}
