package network.handsoff.phone.record

import java.io.IOException

/**
 * Sends one captured stop cutoff to the server.
 */
fun interface CutoffSender {
    /**
     * @return the HTTP status of the send.
     */
    @Throws(IOException::class)
    fun send(cutoff: StopCutoff): Int
}
