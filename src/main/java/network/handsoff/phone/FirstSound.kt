package network.handsoff.phone

/**
 * Fires once, at the first level above [thresholdDb].
 *
 * It is not a loudness measurement: any single crossing counts.
 */
class FirstSound(
    private val thresholdDb: Double = -50.0,
) {
    /**
     * Guarded by this object's lock, so two audio threads cannot both get true.
     */
    private var seen = false

    fun update(levelDb: Double): Boolean =
        synchronized(this) {
            // A level exactly at the threshold does not count; it must be strictly above.
            if (seen || levelDb <= thresholdDb) return false
            seen = true
            true
        }
}
