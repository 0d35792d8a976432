/*
 * Key-value storage that reads one string per key and commits a batch of changes together,
 * reporting success.
 */
package network.handsoff.phone.calls

/** Key-value persistence. */
interface DiskStore {
    fun get(key: String): String?

    fun commit(changes: Map<String, String?>): Boolean
}
