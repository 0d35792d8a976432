package network.handsoff.phone.record

import java.io.IOException

/**
 * Reads the cutoffs stored for a call.
 */
fun interface CutoffReader {
    /**
     * A failed read surfaces as IOException; there is no empty result for that case.
     */
    @Throws(IOException::class)
    fun cutoffs(callId: String, peerId: String): CallCutoffs?
}
