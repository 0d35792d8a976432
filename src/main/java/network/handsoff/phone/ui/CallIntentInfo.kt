package network.handsoff.phone.ui

/**
 * A record of the call screen's state: who the caller is and whether the call
 * is ongoing.
 */
data class CallIntentInfo(
    val caller: String,
    val ongoing: Boolean,
    /** We started this one. */
    val dialing: Boolean,
)
