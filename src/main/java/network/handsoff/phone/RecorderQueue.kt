package network.handsoff.phone

import kotlin.math.ceil
import kotlin.math.max

/**
 * The pure timeline arithmetic of the recorder, kept free of Android types.
 */

/**
 * The call timeline position of a chunk, from its ARRIVAL time and its
 * length: the arrival time relative to [callStartElapsedMs], minus the
 * chunk's duration, never below zero.
 */
fun chunkStartSeconds(
    arrivalElapsedNanos: Long,
    callStartElapsedMs: Long,
    frames: Int,
    sampleRate: Int,
): Double =
    max(0.0, (arrivalElapsedNanos - callStartElapsedMs * 1_000_000L) / 1e9 - frames.toDouble() / sampleRate)

/**
 * Index of the first sample of a chunk that falls at or after [fromSeconds]
 * on the call timeline. From [chunkStartSeconds]; epsilon so fp noise at an
 * exact boundary is not spuriously dropped. Clamped to [0, frames].
 */
fun firstKeptSample(startSeconds: Double, sampleRate: Int, frames: Int, fromSeconds: Double): Int {
    // Example: start 1.0 s, from 1.5 s, 48000 Hz gives 24000; the epsilon keeps an exact
    // 24000.0000000001 from rounding up to 24001.
    val raw = ceil((fromSeconds - startSeconds) * sampleRate - 1e-9).toInt()
    return raw.coerceIn(0, frames)
}
