package network.handsoff.phone

import androidx.core.telecom.CallEndpointCompat
import network.handsoff.phone.core.OutputRoute

/**
 * The hearing experiment's private path. Everything H1-shaped keys off this one call-id
 * prefix.
 */
object H1 {
    /**
     * 2,700,000 ms is 45 minutes.
     */
    const val ANSWERED_MAX_MS = 2_700_000L

    const val CALL_PREFIX = "h1-"

    /** The orb's one word for the far end. */
    const val PEER_NAME = "the far end"

    /** The trace file every listening session writes. */
    const val TRACE_FILE = "trace.jsonl"

    /** The wake's topic. */
    const val TOPIC = "hearing"

    /**
     * Matching is by prefix, so "h1-" itself and any longer id both count.
     */
    fun isH1(callId: String): Boolean = callId.startsWith(CALL_PREFIX)

    /** P3's open-sound-path rule, plus every H1 call. */
    fun opensSoundPath(callId: String): Boolean = P3.opensSoundPath(callId) || isH1(callId)

    fun isHeadphones(endpointType: Int?): Boolean = route(endpointType) == OutputRoute.Headphones

    /**
     * Maps the call endpoint type to an output route: TYPE_SPEAKER is the speaker,
     * TYPE_EARPIECE or no endpoint at all is the receiver, anything else counts as headphones.
     */
    fun route(endpointType: Int?): OutputRoute =
        when (endpointType) {
            // A null endpoint falls to the receiver, not headphones.
            CallEndpointCompat.TYPE_SPEAKER -> OutputRoute.Speaker
            CallEndpointCompat.TYPE_EARPIECE, null -> OutputRoute.Receiver
            else -> OutputRoute.Headphones
        }
}
