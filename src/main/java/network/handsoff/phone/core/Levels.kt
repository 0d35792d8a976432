package network.handsoff.phone.core

import kotlin.math.log10
import kotlin.math.sqrt

object Levels {
    /** The floor reported for silence. */
    const val silenceDb = -120f

    /**
     * dBFS of a PCM window, RMS over its samples. An empty or all-zero window
     * reads as [silenceDb].
     */
    fun rmsDb(samples: FloatArray): Float {
        if (samples.isEmpty()) return silenceDb
        var acc = 0f
        // Accumulating in Float loses precision on long windows.
        for (x in samples) acc += x * x
        val rms = sqrt(acc / samples.size)
        // Very quiet non-zero windows are held at the same floor as silence, so levels never drop
        // below it.
        return if (rms > 0f) maxOf(silenceDb, 20f * log10(rms)) else silenceDb
    }

    /** True when the window is non-empty and every sample is exactly zero. */
    fun isDigitalZero(samples: FloatArray): Boolean = samples.isNotEmpty() && samples.all { it == 0f }

    /**
     * The share of samples concealed between two cumulative counter readings,
     * capped at 1. A counter that went backwards, or a total that did not grow,
     * reads as 0.
     */
    fun concealedShare(samples: Long, total: Long, beforeSamples: Long, beforeTotal: Long): Float {
        // A counter reset between readings would give a negative share, so it is treated as no
        // concealment.
        if (samples < beforeSamples || total <= beforeTotal) return 0f
        return minOf(1.0, (samples - beforeSamples).toDouble() / (total - beforeTotal)).toFloat()
    }
}
