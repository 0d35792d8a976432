package network.handsoff.phone.ui

import network.handsoff.phone.core.Light

/**
 * Tracks which of the two status checks (0 = they, 1 = you) stay visible while connected. Once both
 * read Yes for [HOLD_MS] the checks settle and hide; after that a check that turns No shows again until
 * it has read Yes for [HOLD_MS]. Disconnecting resets the state and shows nothing.
 */
class QuietChecks {
    private var bothSince: Long? = null
    private var settled = false
    private val visible = mutableSetOf(0, 1)
    private val recoveredSince = mutableMapOf<Int, Long>()

    fun update(connected: Boolean, they: Light, you: Light, nowMs: Long): Set<Int> {
        if (!connected) {
            // Next waiting pass starts fresh: everything visible until this pass settles again.
            visible.clear(); visible += 0; visible += 1
            settled = false
            bothSince = null
            recoveredSince.clear()
            return emptySet()
        }
        if (!settled) {
            if (they == Light.Yes && you == Light.Yes) {
                // Starts the hold clock on the first tick both read Yes; any non-Yes tick clears
                // it, so the hold must be unbroken.
                val since = bothSince ?: nowMs.also { bothSince = it }
                // With HOLD_MS at 3000, Yes at 1000 and again at 4000 settles; clearing visible
                // hides both checks.
                if (nowMs - since >= HOLD_MS) { settled = true; bothSince = null; visible.clear() }
            } else bothSince = null
        } else {
            listOf(they, you).forEachIndexed { i, c ->
                if (c is Light.No) visible += i
                if (i in visible) {
                    // A visible check's recovery clock restarts whenever it stops reading Yes, so
                    // it hides only after an unbroken HOLD_MS of Yes.
                    if (c != Light.Yes) recoveredSince.remove(i)
                    else {
                        val since = recoveredSince.getOrPut(i) { nowMs }
                        if (nowMs - since >= HOLD_MS) { visible -= i; recoveredSince.remove(i) }
                    }
                }
            }
        }
        // Returns a copy so callers never hold the live set that later updates change.
        return visible.toSet()
    }

    companion object { const val HOLD_MS = 3_000L }
}
