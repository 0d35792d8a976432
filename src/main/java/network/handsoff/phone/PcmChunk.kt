/*
 * Holds a block of interleaved signed 16-bit PCM with its start time and format, and converts it
 * to mono at another rate by averaging channels and interpolating linearly.
 */
package network.handsoff.phone

import kotlin.math.roundToInt

/** Interleaved s16 chunk. */
class PcmChunk(
    val t: Double,
    val sampleRate: Int,
    val channels: Int,
    val samples: ShortArray,
    val probe: Boolean = false,
    val encoderPreRoll: Int = 0,
) {
    /**
     * Zero channels gives zero frames instead of dividing by zero; a partial trailing frame is
     * dropped.
     */
    val frames: Int get() = if (channels > 0) samples.size / channels else 0
    val duration: Double
        get() = if (sampleRate > 0) frames.toDouble() / sampleRate else 0.0

    /** Returns a mono chunk at [rate]: channels are averaged, then linearly interpolated. */
    fun resampledTo(rate: Int): PcmChunk {
        if (rate == sampleRate && channels == 1) return this
        val f = frames
        val mono: ShortArray =
            if (channels == 1) samples
            else ShortArray(f) { i ->
                var acc = 0
                for (c in 0 until channels) acc += samples[i * channels + c]
                (acc / channels).toShort()
            }
        // Never resample empty PCM.
        if (rate == sampleRate || f == 0) return PcmChunk(t, rate, 1, mono, probe)
        // For example, 480 frames going from 48000 to 16000 Hz give 160 output samples; at least
        // one sample is always produced.
        val outLen = maxOf(1, (f.toDouble() * rate / sampleRate).roundToInt())
        val step = sampleRate.toDouble() / rate
        val out = ShortArray(outLen)
        for (i in 0 until outLen) {
            val pos = i * step
            // lo and hi are clamped to the last frame so that reads never pass the end of mono
            // near the tail.
            val lo = pos.toInt().coerceAtMost(f - 1)
            val hi = (lo + 1).coerceAtMost(f - 1)
            val frac = pos - lo
            out[i] = (mono[lo] * (1 - frac) + mono[hi] * frac)
                .roundToInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        // The new chunk keeps t and probe, but encoderPreRoll falls back to its default of 0.
        return PcmChunk(t, rate, 1, out, probe)
    }
}
