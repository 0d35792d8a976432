package network.handsoff.phone.calls

/** String settings by key. put and remove say whether the change reached durable storage. */
interface KeyValueStore {
    fun get(key: String): String?

    fun put(key: String, value: String): Boolean

    fun remove(key: String): Boolean

    /** Retries changes that did not yet reach storage; true when none are left waiting. */
    fun retryPending(): Boolean = true
}
