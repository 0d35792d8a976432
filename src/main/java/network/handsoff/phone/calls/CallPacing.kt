package network.handsoff.phone.calls

/** Time bounds of a call's steps. */
object CallPacing {
    /** How long a side has to become ready to record once its deadline is armed. */
    const val PREPARE_TIMEOUT_MS = 10_000L
}
