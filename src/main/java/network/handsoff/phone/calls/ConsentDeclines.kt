package network.handsoff.phone.calls

/**
 * Per-peer consent declines, each marked under the wording version it was recorded with. A mark
 * under any version from 1 up to the current one counts as declined.
 */
class ConsentDeclines(
    private val kv: KeyValueStore,
    // the current wording version
    private val wordsVersion: Int = 3
) {
    private fun key(peer: String, v: Int) = "consent.declined.$v.$peer"

    /**
     * A version below 1 is raised to 1, so version 1 marks are always checked; a peer declined
     * under version 2 still counts as declined at version 3.
     */
    fun declined(peerId: String): Boolean =
    (1..wordsVersion.coerceAtLeast(1)).any { kv.get(key(peerId, it)) == "1" }

    /**
     * Marks only under the current version, leaving any older marks in place.
     */
    fun decline(peerId: String): Boolean = kv.put(key(peerId, wordsVersion), "1")

    /** Removes the peer's decline marks under every version up to the current one. */
    fun clear(peerId: String) {
        // Removes every version's mark up to the current one, since any one left behind would
        // still count as declined.
        for (v in 1..wordsVersion.coerceAtLeast(1)) kv.remove(key(peerId, v))
    }
}
