package network.handsoff.phone.calls

import network.handsoff.phone.seams.RecordingHealth
import network.handsoff.phone.seams.Voice

/**
 * Derived "still writing" state from [RecordingHealth]:
 *
 *  - true while any voice is writing; that set becomes the basis;
 *  - once writing stops, held for up to [RELEASE_MS] of quiet while a basis voice is still
 *    open;
 *  - cleared immediately when nothing is writing and no basis voice is open, so another
 *    voice staying open doesn't keep this hold alive.
 */
class QuietWritingHold {
    var value = false
        private set

    /** When the current watched quiet stretch started (cleared on writing or close). */
    private var quietSince: Long? = null

    /** The writing set last seen non-empty. */
    private var basis: Set<Voice> = emptySet()

    /** Recompute from the latest [RecordingHealth]; `nowMs` marks the start of a quiet
     *  stretch and is compared against [RELEASE_MS]. */
    @Synchronized
    fun update(
        health: RecordingHealth?,
        nowMs: Long,
    ): Boolean {
        // A null health is treated as nothing writing and nothing open, which falls to the
        // immediate-clear branch.
        val writing = health?.writing ?: emptySet()
        val open = health?.open ?: emptySet()
        when {
            writing.isNotEmpty() -> {
                // Actively writing: on regardless of open state. basis tracks which voices.
                basis = writing
                quietSince = null
                value = true
            }
            // Nothing writing, but a basis voice is still open: hold through the quiet
            // stretch and let the grace bound it.
            basis.any { it in open } -> {
                // The first quiet update stamps quietSince, and later quiet updates keep that
                // start, so the grace counts from when writing stopped.
                val since = quietSince ?: nowMs.also { quietSince = it }
                // Once off, value stays false through further quiet updates until writing resumes.
                // For example, with quiet starting at 10000, an update at 13000 clears it.
                if (nowMs - since >= RELEASE_MS) value = false
            }
            // Nothing writing and no basis voice open: clear immediately, no grace.
            else -> {
                basis = emptySet()
                quietSince = null
                value = false
            }
        }
        return value
    }

    /** When the hold releases if the quiet continues: [RELEASE_MS] after the quiet
     *  started; `null` while off or not yet quiet. */
    @Synchronized
    fun releasesAt(): Long? = if (value) quietSince?.plus(RELEASE_MS) else null

    companion object {
        /** How long a quiet stretch is tolerated before the hold self-clears. */
        const val RELEASE_MS: Long = 3_000
    }
}
