package network.handsoff.phone.calls

/**
 * Keeps every submitted value in memory until [DiskStore] commits it. Reads prefer a pending value
 * over the disk copy; a `false` result leaves the value pending for a later retry.
 */
class RetainingKeyValueStore(private val disk: DiskStore) : KeyValueStore {
    private val memory = Any()
    private val diskGate = Any()
    // A null value marks a pending remove, kept until the disk commits it.
    private val pending = LinkedHashMap<String, String?>()

    override fun get(key: String): String? {
        synchronized(memory) {
            // Key present with a null value is a pending remove, so this returns null without
            // reading disk.
            if (key in pending) return pending[key]
        }
        return disk.get(key)
    }

    override fun put(key: String, value: String): Boolean {
        synchronized(memory) { pending[key] = value }
        return flushPending()
    }

    override fun remove(key: String): Boolean {
        synchronized(memory) { pending[key] = null }
        return flushPending()
    }

    override fun retryPending(): Boolean = flushPending()

    /**
     * The disk gate keeps flushes one at a time so commits reach disk in order.
     */
    private fun flushPending(): Boolean = synchronized(diskGate) {
        val snapshot = synchronized(memory) {
            if (pending.isEmpty()) return true
            // Copied so puts can keep landing in memory while the disk commit runs.
            LinkedHashMap(pending)
        }
        val committed = try {
            // The whole pending map is committed at once, including entries a prior flush left
            // behind.
            disk.commit(snapshot)
        } catch (_: Exception) {
            // Values stay pending; the next flush retries the whole map.
            false
        }
        if (committed) {
            synchronized(memory) {
                snapshot.forEach { (key, value) ->
                    if (pending[key] == value) pending.remove(key)
                }
            }
        }
        committed
    }
}
