package network.handsoff.phone.seams

/** Notified whenever the stop state changes. */
fun interface StopListener {
    /**
     * Runs on every transition, including back to PENDING.
     */
    fun changed(state: StopState)
}
