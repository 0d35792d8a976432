package network.handsoff.phone

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10
import kotlin.math.sqrt
import network.handsoff.phone.core.Levels

/** Shared helpers of the p2 media probe: PCM levels and endpoint names. */
object P2 {
    /**
     * RMS level of one 16-bit PCM buffer in dBFS, floored at [Levels.silenceDb]; any other bit depth
     * and digital silence read as that floor.
     */
    fun dbfs(buffer: ByteBuffer, bits: Int, frames: Int, channels: Int): Double {
        val samples = minOf(frames * channels, buffer.remaining() / 2)
        if (bits != 16 || samples <= 0) return Levels.silenceDb.toDouble()
        val b = buffer.duplicate().order(ByteOrder.nativeOrder())
        val start = b.position()
        var acc = 0.0
        for (i in 0 until samples) {
            val x = b.getShort(start + i * 2) / 32768.0
            acc += x * x
        }
        val rms = sqrt(acc / samples)
        return if (rms > 0) maxOf(Levels.silenceDb.toDouble(), 20 * log10(rms)) else Levels.silenceDb.toDouble()
    }

    /** The name of a telecom call endpoint type, as the CallEndpointCompat constants number them. */
    fun endpointTypeName(type: Int): String = when (type) {
        1 -> "earpiece"
        2 -> "bluetooth"
        3 -> "wired_headset"
        4 -> "speaker"
        5 -> "streaming"
        -1 -> "unknown"
        else -> "type$type"
    }
}
