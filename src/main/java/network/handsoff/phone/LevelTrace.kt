/*
 * Gathers one side's per-buffer dBFS levels, with their frame count and rate, for the p2 probe.
 * add records the time stamps and the rounded level of each buffer. The caller checks full, then
 * takeEvent turns the batch into event fields and starts a new batch. Every method is synchronized
 * on the trace.
 */
package network.handsoff.phone

/**
 * One side's buffer levels for the p2 probe, gathered until [CAPACITY] buffers and handed out as
 * one p2_levels event.
 */
class LevelTrace(private val name: String) {
    private val levels = ArrayList<Long>()
    private var firstWallMs = 0L
    private var firstElapsedMs = 0L
    private var lastElapsedMs = 0L
    private var frames = 0L
    private var rate = 0

    @Synchronized
    fun add(wallMs: Long, elapsedMs: Long, dbfs: Double, frames: Int, sampleRate: Int) {
        // The first add after an empty batch sets the start times.
        if (levels.isEmpty()) {
            firstWallMs = wallMs
            firstElapsedMs = elapsedMs
        }
        lastElapsedMs = elapsedMs
        // Levels are kept as whole dB, so the event lists integers.
        levels += Math.round(dbfs)
        this.frames += frames
        // The rate reported is the one from the last add.
        rate = sampleRate
    }

    @Synchronized
    fun full(): Boolean = levels.size >= CAPACITY

    /** The gathered levels as event fields, or null when there are none; the trace starts over. */
    @Synchronized
    fun takeEvent(): Map<String, Any>? {
        // span_ms runs between the elapsed times of the first and last buffers. For a single
        // buffer it is 0.
        if (levels.isEmpty()) return null
        val event = mapOf(
            "side" to name,
            "wall_ms" to firstWallMs,
            "span_ms" to lastElapsedMs - firstElapsedMs,
            "frames" to frames,
            "rate" to rate,
            "levels_db" to levels.joinToString(","),
        )
        // Clearing the levels makes the next add set fresh start times. The rate stays until the
        // next add overwrites it.
        levels.clear()
        frames = 0
        return event
    }

    private companion object {
        const val CAPACITY = 100
    }
}
