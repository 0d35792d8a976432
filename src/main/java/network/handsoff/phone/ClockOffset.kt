package network.handsoff.phone

/** Client estimate of (server_clock - client_clock): NTP-style, keeping the offset of the sample
 * with the shortest round-trip (the least queueing, the least asymmetry). */
class ClockOffset {
    private var bestRtt = Long.MAX_VALUE
    private var best: Long? = null

    @Synchronized fun update(sentWallMs: Long, receivedWallMs: Long, serverMs: Long) {
        val rtt = receivedWallMs - sentWallMs
        // A negative round-trip is discarded, and an equal round-trip never replaces the kept
        // sample.
        if (rtt in 0 until bestRtt) {
            bestRtt = rtt
            // Assumes the server stamped at the midpoint. Example: sent 1000, received 1100,
            // server 5080 gives offset 4030.
            best = serverMs - (sentWallMs + receivedWallMs) / 2
        }
    }

    @Synchronized fun offsetMs(): Long? = best
    /**
     * Stays null until some update was accepted, so callers never see the MAX_VALUE placeholder.
     */
    @Synchronized fun rttMs(): Long? = best?.let { bestRtt }
}
