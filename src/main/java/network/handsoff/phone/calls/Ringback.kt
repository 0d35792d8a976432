package network.handsoff.phone.calls

/**
 * Whatever plays the ring on this phone for an incoming call.
 */
interface Ringback {
    /** Start ringing until [stop]. */
    fun start()

    /** Stop whatever [start] started. */
    fun stop()
}
