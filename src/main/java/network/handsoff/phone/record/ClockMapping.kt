package network.handsoff.phone.record

import kotlin.math.max

/**
 * Maps seconds on the local call clock onto the server clock with a single offset, together
 * with the half-width of its error band.
 *
 * Immutable: folding another sample yields a new mapping.
 */
data class ClockMapping(
    /** server time = call seconds + serverAtZero */
    val serverAtZero: Double,
    /** Half-width of the error band in seconds */
    val uncertainty: Double,
    val samples: Int,
) {
    /**
     * Fold another sample into the mapping: the offset and band of whichever mapping has the
     * smaller uncertainty are kept, and the sample counts are summed.
     */
    fun adding(s: ClockMapping): ClockMapping =
        (if (s.uncertainty < uncertainty) s else this)
            .copy(samples = samples + s.samples)

    /**
     * Applies the offset alone, with no rate term, so the band does not widen with call time. A
     * mapping with serverAtZero 100.0 turns call second 12.5 into server time 112.5.
     */
    fun serverTime(callSeconds: Double): Double = serverAtZero + callSeconds

    /**
     * Keys match the ones fromTree reads, so a tree written here reads back to an equal mapping.
     */
    fun toTree(): Map<String, Any?> = linkedMapOf(
        "serverAtZero" to serverAtZero,
        "uncertainty" to uncertainty,
        "samples" to samples,
    )

    companion object {
        /**
         * One clock contact: the server's `now` taken as the midpoint of the local [sentAt]..
         * [answeredAt] round trip. Half the round trip plus a small floor is the band.
         */
        fun sample(sentAt: Double, answeredAt: Double, serverNow: Double): ClockMapping =
            ClockMapping(
                serverAtZero = serverNow - (sentAt + answeredAt) / 2.0,
                uncertainty = 0.001 + max(0.0, answeredAt - sentAt) / 2.0,
                samples = 1,
            )

        /**
         * Fold [s] into the mapping [to], or start from [s] when there is none yet.
         */
        fun adding(s: ClockMapping, to: ClockMapping?): ClockMapping =
            to?.adding(s) ?: s

        // Not read anywhere in this file; it holds the value 1.0 and its unit is not stated here.
        const val BOUND = 1.0

        // Returns null when the value is not an object or lacks either offset or band. A missing
        // sample count reads as 1, the count a single sample carries.
        fun fromTree(v: Any?): ClockMapping? {
            val o = Json.asObject(v) ?: return null
            return ClockMapping(
                serverAtZero = Json.asDouble(o["serverAtZero"]) ?: return null,
                uncertainty = Json.asDouble(o["uncertainty"]) ?: return null,
                samples = Json.asInt(o["samples"]) ?: 1,
            )
        }
    }
}
