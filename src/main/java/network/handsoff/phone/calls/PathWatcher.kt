package network.handsoff.phone.calls

/** Watches network-path changes. */
interface PathWatcher {
    /** Begin observing. */
    fun start()
    /**
     * Stop observing network-path changes; this is the counterpart of start.
     */
    fun stop()
}
