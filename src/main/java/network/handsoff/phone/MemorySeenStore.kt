package network.handsoff.phone

/** Seen call ids in memory, oldest first, keeping the newest [MAX] so the persisted list stays small. */
class MemorySeenStore(initial: List<String> = emptyList()) : SeenStore {
    private val ids = LinkedHashSet(initial.takeLast(MAX))

    @Synchronized
    override fun markIfNew(callId: String): Boolean {
        if (!ids.add(callId)) return false
        if (ids.size > MAX) ids.remove(ids.first())
        return true
    }

    /** The kept ids, oldest first. */
    @Synchronized
    fun snapshot(): List<String> = ids.toList()

    private companion object { const val MAX = 200 }
}
