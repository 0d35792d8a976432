/*
 * Turns 16-bit PCM buffers into float samples and an RMS level in dBFS, and gives telecom endpoint
 * types readable names for trace events. dbfs passes the output of samples to Levels.rmsDb, and
 * uses the silence floor whenever samples returns null.
 */
package network.handsoff.phone

import androidx.core.telecom.CallEndpointCompat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import network.handsoff.phone.core.Levels

/** Shared helpers of the p2 media probe: PCM levels and endpoint names. */
object P2 {
    /**
     * RMS level of one 16-bit PCM buffer in dBFS, floored at [Levels.silenceDb]; any other bit depth
     * and digital silence read as that floor.
     */
    fun dbfs(buffer: ByteBuffer, bits: Int, frames: Int, channels: Int): Double =
        (samples(buffer, bits, frames, channels)?.let(Levels::rmsDb) ?: Levels.silenceDb).toDouble()

    /** 16-bit PCM as samples in -1..1; null for any other depth. */
    fun samples(buffer: ByteBuffer, bits: Int, frames: Int, channels: Int): FloatArray? {
        if (bits != 16) return null
        // The duplicate has its own position and byte order, so the caller's buffer is left
        // untouched and is read in the platform's native order.
        val b = buffer.duplicate().order(ByteOrder.nativeOrder())
        val start = b.position()
        // The count is capped at the whole shorts that remain. For example, 480 frames of 2
        // channels ask for 960 samples, but 1000 remaining bytes give only 500. Reads are absolute
        // from start, and dividing by 32768 maps -32768 to -1.0.
        return FloatArray(minOf(frames * channels, b.remaining() / 2)) { b.getShort(start + it * 2) / 32768f }
    }

    /** The name of a telecom call endpoint type, as the CallEndpointCompat constants number them. */
    fun endpointTypeName(type: Int): String = when (type) {
        CallEndpointCompat.TYPE_EARPIECE -> "earpiece"
        CallEndpointCompat.TYPE_BLUETOOTH -> "bluetooth"
        CallEndpointCompat.TYPE_WIRED_HEADSET -> "wired_headset"
        CallEndpointCompat.TYPE_SPEAKER -> "speaker"
        CallEndpointCompat.TYPE_STREAMING -> "streaming"
        CallEndpointCompat.TYPE_UNKNOWN -> "unknown"
        else -> "type$type"
    }
}
