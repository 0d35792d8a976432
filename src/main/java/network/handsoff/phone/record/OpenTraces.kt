package network.handsoff.phone.record

import java.util.concurrent.ConcurrentHashMap

/**
 * The call ids marked as having an open recording, kept in a
 * concurrent set so any thread may add, remove or ask.
 */
object OpenTraces {
    /**
     * A concurrent key set, so callers need no lock.
     */
    private val ids: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun contains(callId: String): Boolean = ids.contains(callId)

    /**
     * Adding an id already present changes nothing, and removing an absent id is a no-op.
     */
    fun add(callId: String) {
        ids.add(callId)
    }

    fun remove(callId: String) {
        ids.remove(callId)
    }
}
