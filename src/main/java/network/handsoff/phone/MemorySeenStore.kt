/*
 * Keeps call ids in a LinkedHashSet, so duplicates collapse and the order is first insertion, with
 * initial ids first.
 */
package network.handsoff.phone

/** Seen call ids in memory, oldest first. */
class MemorySeenStore(initial: List<String> = emptyList()) : SeenStore {
    private val ids = LinkedHashSet(initial)

    /**
     * True only the first time an id is seen. A repeat returns false and leaves its position
     * unchanged.
     */
    @Synchronized
    override fun markIfNew(callId: String): Boolean = ids.add(callId)

    /** The kept ids, oldest first. */
    @Synchronized
    fun snapshot(): List<String> = ids.toList()
}
