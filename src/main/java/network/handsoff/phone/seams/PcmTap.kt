package network.handsoff.phone.seams

import java.nio.ByteBuffer

/** A chunk of PCM audio handed by the recorder to a listener. */
fun interface PcmTap {
    /**
     * Passes the audio format with each chunk, so a listener must not assume one fixed format.
     */
    fun onData(
        data: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        channels: Int,
        frames: Int,
        arrivalElapsedNanos: Long,
    )
}
