package network.handsoff.phone.seams

/**
 * Everything the recorder needs about a call's clock, carried together in one value:
 * the start on this device's elapsed clock and on the wall clock, whether the call was
 * kept at answer, and the answer instant when known.
 */
data class CallClock(
    val callId: String,
    val startElapsedMs: Long,
    val startWallMs: Long,
    val keepAtAnswer: Boolean = false,
    val agreementOwner: String? = null,
    val captureAccount: String? = null,
    val answerElapsedMs: Long? = null,
)
