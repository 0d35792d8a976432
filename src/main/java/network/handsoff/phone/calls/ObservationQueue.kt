package network.handsoff.phone.calls

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import network.handsoff.phone.MiniJson

/**
 * Per-person queue of pending ring observations kept in [store] and delivered by [flush].
 */
class ObservationQueue(private val store: KeyValueStore) {
    private val delivery = Mutex()

    private fun key(person: String) = "hon.observed.pending.$person"

    /** The installation's opaque report device id, made once and then kept in [store]. */
    @Synchronized
    fun device(): String = store.get("hon.observed.device") ?: UUID.randomUUID().toString().also {
        store.put("hon.observed.device", it)
    }

    @Synchronized
    fun pending(person: String): List<RingObservation> {
        if (person.isBlank()) return emptyList()
        // Unparseable stored data reads as an empty queue, and rows lacking callId, event or at
        // are skipped.
        val arr = Json.list(store.get(key(person)) ?: "[]") ?: emptyList<Any>()
        return arr.mapNotNull {
            val m = it as? Map<*, *> ?: return@mapNotNull null
            RingObservation(
                str(m, "callId") ?: return@mapNotNull null,
                str(m, "event") ?: return@mapNotNull null,
                double_(m, "at") ?: return@mapNotNull null,
                str(m, "reason"),
            )
        }
    }

    private fun write(person: String, rows: List<RingObservation>) {
        if (person.isBlank()) return
        // An empty queue removes the key rather than storing an empty list.
        if (rows.isEmpty()) {
            store.remove(key(person))
        } else {
            store.put(key(person), MiniJson.encode(rows.map {
                mapOf("callId" to it.callId, "event" to it.event, "at" to it.at, "reason" to it.reason)
            }))
        }
    }

    @Synchronized
    fun add(person: String, o: RingObservation) {
        // Blank people are never stored, so their reads and writes are no-ops.
        if (person.isBlank()) return
        // A repeat of the same call's event replaces the older row; only the newest 50 rows are kept.
        write(person, (pending(person).filterNot { it.callId == o.callId && it.event == o.event } + o).takeLast(50))
    }

    /** Drops rows older than 30 days, then sends each pending row. A row is removed once sent or when the switchboard rejects it with 400, 403 or 404; after any other failure it stays for a later flush. The mutex lets only one flush run at a time. */
    suspend fun flush(
        person: String,
        now: Double,
        send: suspend (RingObservation, String) -> Unit,
    ) {
        delivery.withLock {
            // Pruning reads and rewrites under the object lock so a concurrent add is not lost
            // between read and write.
            synchronized(this) {
                store.retryPending()
                // 30 days of 86,400 seconds each, so at and now are compared as seconds.
                write(person, pending(person).filter { it.at >= now - 30 * 86_400.0 })
            }
            // Iterates a snapshot; rows added during the flush wait for the next one.
            for (o in pending(person)) {
                val delivered = try {
                    send(o, device())
                    true
                } catch (error: CancellationException) {
                    // Cancellation is rethrown rather than counted as a failed send, so the flush
                    // stops and the row is kept.
                    throw error
                } catch (error: SwitchboardError) {
                    // These rejections are final; other statuses are retried later.
                    error.status in setOf(400, 403, 404)
                } catch (error: Exception) {
                    false
                }
                if (!delivered) continue
                // Re-reads before removing so rows added while sending survive; only an equal row
                // is dropped.
                synchronized(this) { write(person, pending(person).filterNot { it == o }) }
            }
        }
    }
}
