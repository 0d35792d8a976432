package network.handsoff.phone.calls

/** Time bounds of a call's steps. */
object CallPacing {
    /**
     * How long a side has to become ready to record once its deadline is armed: no longer than
     * the answer-time audio that [AnswerCapture] keeps until the recording handle attaches.
     */
    const val PREPARE_TIMEOUT_MS = AnswerCapture.MAX_WINDOW_NANOS / 1_000_000L
}
