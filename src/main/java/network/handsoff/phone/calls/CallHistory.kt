package network.handsoff.phone.calls

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// The call log of the person currently signed in. It speaks to the server only
// through HistoryApi, and shows an answer only to the identity that asked for it.
class CallHistory(
    private val api: HistoryApi,
    private val observations: ObservationQueue,
    private val person: () -> String,
    private val now: () -> Double = { System.currentTimeMillis() / 1000.0 },
) {
    private val _records = MutableStateFlow<List<CallRecord>>(emptyList())
    val records: StateFlow<List<CallRecord>> = _records

    // The identity the shown records belong to. When it changes the records are
    // emptied, so one person never sees another's calls.
    private var owner: String = ""

    // Serializes refreshes: the observations are flushed and the log is read by one
    // refresh at a time.
    private val reads = Mutex()

    // Bumped by everything that ends the reign of an answer. A read remembers the
    // value it started with and is shown only if that value is still current.
    private var revision = 0L

    // Empties the log when the question changes hands, so a second account never
    // sees what the first one dialled.
    private fun identity(): String {
        val answered = person()
        if (owner != answered) {
            owner = answered
            revision += 1
            _records.value = emptyList()
        }
        return answered
    }

    // Flushes the pending observations, then reads the log. The answer is shown only
    // if the same person is still signed in and no newer read or clear has started.
    suspend fun refresh() {
        reads.withLock {
            val who = identity()
            if (who.isBlank()) return

            // Bumped after identity(), which may already have bumped it, so the remembered value
            // is this read's own.
            revision += 1
            val asked = revision
            try {
                // Observations are sent only while the person who queued them is
                // still the one signed in.
                observations.flush(who, now()) { observation, key ->
                    if (person() != who) throw CancellationException("identity changed")
                    api.observed(observation, key)
                }
                val history = api.history()
                // Both checks are needed: identity() catches a sign-out or switch during the read,
                // and the revision catches a newer refresh or a clear that started meanwhile.
                if (identity() == who && revision == asked) {
                    _records.value = history
                }
            } catch (e: CancellationException) {
                // Cancellation, including the identity change thrown from the flush callback, is
                // rethrown so the coroutine still ends; only other failures are swallowed.
                throw e
            } catch (e: Exception) {
                // A failed read leaves the shown records alone, but still empties them if the
                // person changed while it ran.
                identity()
            }
        }
    }

    // Erases the log on the server, then empties it here if the same person is
    // still signed in.
    suspend fun clear() {
        val who = identity()
        if (who.isBlank()) return
        // Bumping before the server call makes any refresh already in flight discard its answer,
        // so it cannot show records that are being erased.
        revision += 1
        try { api.clearHistory() } catch (e: CancellationException) { throw e } catch (e: Exception) { identity(); return }
        try {
            if (identity() == who) {
                // Bumped again so a refresh that started during the server call is not shown after
                // the log is emptied.
                revision += 1
                _records.value = emptyList()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            identity()
        }
    }
}
