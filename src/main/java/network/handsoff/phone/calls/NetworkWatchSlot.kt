package network.handsoff.phone.calls

/**
 * Holds at most one [PathWatcher], made and started by the first [attach] and stopped by [detach].
 */
class NetworkWatchSlot(private val make: () -> PathWatcher) {

    private var watch: PathWatcher? = null

    @Synchronized
    fun attach() {
        if (watch == null) {
            // The watcher is stored only after start returns, so if start throws, the next attach
            // makes a new one.
            val fresh = make()
            fresh.start()
            watch = fresh
        }
    }

    @Synchronized
    fun detach() {
        // Safe to call with no watcher; the slot is empty afterwards either way.
        watch?.stop()
        watch = null
    }
}
