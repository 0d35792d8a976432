package network.handsoff.phone.calls

/**
 * Remembers whether each held stretch had trouble **hearing** waiting, latching the result once the
 * stretch is settled by [freeze].
 *
 * The signal is [RedLights]' fire/extinguish tracking. Two outcomes feed the same [troubled] reader:
 * an extinguish that burned a pill ([lasted]), and a held resume that never took back ([failedResume]).
 *
 * The clock is a `() -> Double` (seconds) so unit tests can drive the timeline deterministically.
 *
 * Thread-safe: every read and write goes through [lock].
 */
class HearingTrouble(
    private val lock: Any = Any(),
    private val clock: () -> Double,
) {
    /**
     * Holds the fire/extinguish timeline; written only under the lock, and only through tick and
     * held.
     */
    private val lights = RedLights()
    /**
     * Null until freeze runs; after that it holds the latched outcome and every writer below turns
     * into a no-op.
     */
    private var frozen: Boolean? = null
    private var failedResume = false

    // Bumped on each new held stretch; exposed via generation() so callers can tag their beats,
    // and admits() lets the handler refuse a straggler from an old stretch.
    private var gen = 0

    /** The current stretch's generation. */
    fun generation(): Int = synchronized(lock) { gen }

    /**
     * A new held stretch is beginning: advance the generation while the tracker is not yet settled.
     * No-op once [freeze] has latched the outcome.
     */
    fun boundary() {
        // After freeze the generation stays put, so a caller tagging beats with generation() still
        // passes the gen check, but the frozen check turns it away.
        synchronized(lock) { if (frozen == null) gen += 1 }
    }

    /**
     * True IFF the tracker is not settled AND [generation] is still current — a straggler loses on
     * either, so its stale tick/hold/resumeFailed cannot mark the new stretch.
     */
    fun admits(generation: Int): Boolean = synchronized(lock) { frozen == null && generation == gen }

    /**
     * Feed one observed beat of the ring. True when the beat was folded in, false when it was
     * IGNORED: because the stretch is already [frozen], or the caller's [generation] is no longer
     * current.
     */
    fun tick(generation: Int, red: Boolean): Boolean {
        synchronized(lock) {
            // Both checks must pass: a beat tagged with generation 3 arriving after held() moved
            // gen to 4 is dropped, even before any freeze.
            if (frozen != null || generation != gen) return false
            lights.tick(red, clock())
            return true
        }
    }

    /**
     * The hold settled: let [RedLights] record it, then move to the next stretch's generation.
     * Ignored once [frozen].
     */
    fun held() = synchronized(lock) {
        // After freeze neither the lights nor gen move, so held() cannot make an existing tag
        // stale.
        if (frozen == null) {
            lights.held(clock())
            gen += 1
        }
    }

    /**
     * The held resume would not take back. Marks this stretch troubled. (Does not advance the
     * generation.)
     */
    fun resumeFailed() = synchronized(lock) {
        // Sticks for the rest of the tracker's life: no later call clears it, and it is set
        // without bumping the generation.
        if (frozen == null) failedResume = true
    }

    /**
     * The settled, latched [troubled] value. The first call decides it; later calls return the
     * same value.
     */
    fun freeze(): Boolean = synchronized(lock) {
        // A second call returns the first latched value, even if failedResume or the lights
        // changed after it.
        frozen?.let { return it }
        val value = failedResume || lights.troubled
        frozen = value
        return value
    }

    /** True when the resume failed or [RedLights] reports that the ring went silent and lasted. */
    val lasted: Boolean
        get() = synchronized(lock) { failedResume || lights.lasted }

    /** The frozen value once settled; until then [failedResume] or [RedLights]' trouble. */
    val troubled: Boolean
        get() = synchronized(lock) {
            // Read the field into a local so the elvis reads one value under the lock.
            val frozen = this.frozen
            frozen ?: (failedResume || lights.troubled)
        }
}
