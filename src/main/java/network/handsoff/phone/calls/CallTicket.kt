package network.handsoff.phone.calls

/**
 * What signalling gave us for the call.
 */
data class CallTicket(
    val callId: String,
    val mediaUrl: String,
    val mediaToken: String,
    val busy: Boolean = false,
    val joined: Boolean = false,
    val ringbackTone: Boolean = false,
    val liveBy: String? = null,
    val confirmed: Boolean? = null,
    val awaitReady: Boolean = false,
)
