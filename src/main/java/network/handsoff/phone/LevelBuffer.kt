/*
 * Folds PCM into quarter-second RMS windows, kept separately for the microphone and the far side.
 * Samples add into the open window of their side. The first batch that arrives 0.25 s or more
 * after the window began closes it into a LevelSample. drain hands out the windows closed since
 * the last drain. The recent list keeps 8 s of windows for the peer report. Every public method is
 * synchronized on the buffer.
 */
package network.handsoff.phone

import kotlin.math.log10
import kotlin.math.sqrt
import network.handsoff.phone.core.LevelSample
import network.handsoff.phone.core.Levels

/**
 * The measured levels between engine ticks: each side's PCM folded into one [LevelSample] per
 * [STEP] seconds, queued for [drain] and kept [KEEP_SECONDS] for the peer report.
 */
class LevelBuffer {
    /** The windows since the last drain; [zero] when there were mic windows and all were digital zero. */
    class Drained(val zero: Boolean, val mic: List<LevelSample>, val far: List<LevelSample>)

    /**
     * from is NaN until the first samples arrive. zeroWindows counts the queued windows whose
     * samples were all exactly zero.
     */
    private class Side {
        var from = Double.NaN
        var squares = 0.0
        var count = 0
        var allZero = true
        var zeroWindows = 0
        val queued = ArrayList<LevelSample>()
        val recent = ArrayList<LevelSample>()
    }

    private val mic = Side()
    private val far = Side()

    /** Adds this phone's microphone samples (-1..1) captured at [t] seconds. */
    @Synchronized
    fun addMic(t: Double, samples: FloatArray) = add(mic, t, samples)

    /** Adds the far side's decoded samples (-1..1) played at [t] seconds. */
    @Synchronized
    fun addFar(t: Double, samples: FloatArray) = add(far, t, samples)

    private fun add(side: Side, t: Double, samples: FloatArray) {
        if (side.from.isNaN()) side.from = t
        // A window closes on the first samples past its end, so each sample carries its window's start.
        if (t - side.from >= STEP) close(side, t)
        for (x in samples) {
            side.squares += x * x
            if (x != 0f) side.allZero = false
        }
        side.count += samples.size
    }

    private fun close(side: Side, next: Double) {
        if (side.count > 0) {
            // The window's level is 20·log10(rms) in dBFS, floored at silence. A window of pure
            // zeros gets the silence level directly.
            val rms = sqrt(side.squares / side.count)
            val db = if (rms > 0) maxOf(Levels.silenceDb, (20 * log10(rms)).toFloat()) else Levels.silenceDb
            val s = LevelSample(side.from, db)
            if (side.allZero) side.zeroWindows++
            side.queued += s
            side.recent += s
            // Windows more than 8 s older than the newest are dropped, measured by window start
            // times.
            side.recent.removeAll { it.t < s.t - KEEP_SECONDS }
        }
        // The next window starts at the time of the batch that closed this one, so a gap in audio
        // makes no empty windows.
        side.from = next
        side.squares = 0.0
        side.count = 0
        side.allZero = true
    }

    @Synchronized
    fun drain(): Drained {
        // zero is true only when mic windows exist and every one of them was digital zero. An
        // empty drain is never zero.
        val out = Drained(
            mic.queued.isNotEmpty() && mic.zeroWindows == mic.queued.size,
            mic.queued.toList(),
            far.queued.toList(),
        )
        // Only the queues reset. The recent windows stay for the report.
        listOf(mic, far).forEach { it.queued.clear(); it.zeroWindows = 0 }
        return out
    }

    @Synchronized
    fun clear() {
        listOf(mic, far).forEach {
            it.queued.clear(); it.recent.clear(); it.zeroWindows = 0
            it.from = Double.NaN; it.squares = 0.0; it.count = 0; it.allZero = true
        }
    }

    /** The mic windows of the last [seconds], for the report the peer judges us by. */
    @Synchronized
    fun recentMic(seconds: Double): List<LevelSample> = recent(mic, seconds)

    @Synchronized
    fun recentFar(seconds: Double): List<LevelSample> = recent(far, seconds)

    private fun recent(side: Side, seconds: Double): List<LevelSample> {
        val last = side.recent.lastOrNull() ?: return emptyList()
        // The span is measured back from the newest window, not from the clock, so old audio still
        // yields samples after a pause.
        return side.recent.filter { it.t > last.t - seconds }
    }

    private companion object {
        const val STEP = 0.25
        const val KEEP_SECONDS = 8.0
    }
}
