/*
 * Forwards each captured microphone buffer to H1Inject.onBuffer, leaving out the audioFormat
 * argument, and returns the Long that call gives back.
 */
package network.handsoff.phone

import io.livekit.android.audio.AudioBufferCallback

import java.nio.ByteBuffer

// Hands captured microphone buffers to H1Inject.
class MicrophoneBufferCallback : AudioBufferCallback {
    override fun onBuffer(
        buffer: ByteBuffer,
        audioFormat: Int,
        channelCount: Int,
        sampleRate: Int,
        bytesRead: Int,
        captureTimeNs: Long,
    ): Long = H1Inject.onBuffer(buffer, channelCount, sampleRate, bytesRead, captureTimeNs)
}
