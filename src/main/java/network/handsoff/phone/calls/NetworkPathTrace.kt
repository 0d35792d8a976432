package network.handsoff.phone.calls

// Writes a "network-path" entry only when the path detail or the current network changes.
class NetworkPathTrace(private val write: (String, Map<String, String>) -> Unit) {
    private var current: Any? = null
    private var last: Map<String, String>? = null

    @Synchronized
    fun changed(facts: NetworkFacts?, current: Any? = null) {
        val detail = NetworkTrace.detail(facts)
        // Same detail on a different network object still writes, so a network swap with identical
        // facts is recorded.
        if (detail == last && current == this.current) return
        this.current = current
        last = detail
        write("network-path", detail)
    }

    @Synchronized
    fun lost(id: Any?) {
        // Losing an already-replaced endpoint must not report the newer path as having vanished.
        val active = current
        if (active != null && id != active) return
        // Clears current, so a later lost() for any id reports again until changed() sets a
        // network.
        changed(null)
    }
}
