package network.handsoff.phone.record

import kotlin.math.max

object FarCutoff {

    /** The cutoff in this recorder's own seconds, never below zero. */
    fun localSeconds(c: CutoffView, clockStartEpoch: Double): Double = max(0.0, c.at - clockStartEpoch)

    /**
     * The far cutoff's local end in this recorder's seconds, or null when it cannot be placed: no server
     * time or uncertainty on the cutoff, no clock mapping, or a combined uncertainty above one second.
     * The server time counts no later than the receive time, and the combined uncertainty is taken off.
     */
    fun localEnd(c: CutoffView, mine: ClockMapping?): Double? {
        val at = c.serverAt ?: return null
        val theirUncertainty = c.uncertainty ?: return null
        val m = mine ?: return null
        val combinedUncertainty = theirUncertainty + m.uncertainty
        // Past one second of combined uncertainty, the end is not placed at all.
        if (combinedUncertainty > 1.0) return null
        val anchored = c.receivedAt?.let { minOf(at, it) } ?: at
        // Example: serverAt 1010.0, receivedAt 1009.8, serverAtZero 1000, and uncertainties 0.2
        // plus 0.3 give 1009.8 - 1000 - 0.5 = 9.3.
        return max(0.0, anchored - m.serverAtZero - combinedUncertainty)
    }
}
