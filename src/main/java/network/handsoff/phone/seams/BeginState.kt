package network.handsoff.phone.seams

/** Call-time state handed to the recorder when it begins. */
data class BeginState(val micPaused: Boolean = false, val holdCause: String? = null)
