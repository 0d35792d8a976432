package network.handsoff.phone

/** Turns chunk arrivals into a call-relative start stamp.
 *
 * The first chunk is stamped from its arrival. Every chunk after that is stamped from the previous
 * chunk's end, so sample counting keeps the timeline exact and arrival jitter never shows up as
 * phantom gaps; only a chunk arriving later than the tolerance allows, or a change of sample rate,
 * restarts from the arrival stamp. */
class ChunkClock(
    private val callStartElapsedMs: Long,
    private val toleranceSamples: Int = 2,
) {
    /**
     * NaN marks "no chunk yet", so the first call always takes the arrival stamp.
     */
    private var next = Double.NaN
    private var rate = 0

    /** Call-relative start seconds for a chunk that arrived at [arrivalElapsedNanos] and spans
     * [frames] samples at [sampleRate]. */
    @Synchronized
    fun start(arrivalElapsedNanos: Long, frames: Int, sampleRate: Int): Double {
        val duration = frames / sampleRate.toDouble()
        val wallStart = chunkStartSeconds(arrivalElapsedNanos, callStartElapsedMs, frames, sampleRate)
        val start = when {
            next.isNaN() || sampleRate != rate -> wallStart
            // Only lateness restarts the timeline; a chunk arriving early is still placed at the
            // previous end. Example at 16000 Hz with tolerance 2: more than 0.000125 s late
            // restarts.
            wallStart - next > toleranceSamples / sampleRate.toDouble() -> wallStart
            // within tolerance: continue from the previous chunk's end
            else -> next
        }
        rate = sampleRate
        // Example: 320 frames at 16000 Hz last 0.02 s, so a chunk starting at 1.00 makes the next
        // one due at 1.02.
        next = start + duration
        return start
    }
}
