/*
 * Keeps string pairs in a HashMap guarded by the instance lock; contents last only in memory.
 */
package network.handsoff.phone.calls

import java.util.HashMap

/** Plain in-memory store. */
class MemoryKeyValueStore : KeyValueStore {
    private val values = HashMap<String, String>()
    @Synchronized
    override fun get(key: String) = values[key]
    override fun put(key: String, value: String): Boolean { synchronized(this) { values[key] = value }; return true }
    /**
     * Returns true even when the key was absent.
     */
    override fun remove(key: String): Boolean { synchronized(this) { values.remove(key) }; return true }
}
