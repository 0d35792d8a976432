package network.handsoff.phone

import java.util.concurrent.atomic.AtomicInteger
import network.handsoff.phone.core.LevelSample

/** Counts the peer-mic windows seen while held, and how many of them
 *  reached the voice level. */
class HeldSoundCount {
    private val windows = AtomicInteger()
    private val voiced = AtomicInteger()

    fun add(far: List<LevelSample>, voiceDb: Float) {
        // Both counters are atomic, but the pair is not updated as one step, so a concurrent
        // detail() can see windows raised before voiced.
        windows.addAndGet(far.size)
        voiced.addAndGet(far.count { it.db >= voiceDb })
    }

    /**
     * Clears both counts, starting a fresh tally for the next hold.
     */
    fun reset() { windows.set(0); voiced.set(0) }

    /** The counts as event detail strings. */
    fun detail(): Map<String, String> = mapOf(
        "farWindowsWhileHeld" to windows.get().toString(),
        "farVoiceWindowsWhileHeld" to voiced.get().toString(),
    )
}
