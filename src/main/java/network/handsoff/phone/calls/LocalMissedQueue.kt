package network.handsoff.phone.calls

import network.handsoff.phone.MiniJson

// Missed calls blocked by do-not-disturb, kept in the key-value store per person until a flush
// marks them done.
class LocalMissedQueue(
    private val store: KeyValueStore,
    private val now: () -> Double = { System.currentTimeMillis() / 1000.0 },
) {
    // One key per person, so each person's queue is stored and rewritten as a single JSON list.
    private fun key(person: String): String = "hon.missed.local.$person"

    private data class Entry(val notice: LocalMissedNotice, val done: Boolean)

    @Synchronized
    private fun read(person: String): List<Entry> {
        /**
         * A person with nothing stored reads as an empty queue.
         */
        val rows = Json.list(store.get(key(person)) ?: "[]") ?: return emptyList()
        val entries = rows.mapNotNull { row ->
            val m = row as? Map<*, *> ?: return@mapNotNull null
            val id = m.str("callId") ?: return@mapNotNull null
            // A row that cannot be read is dropped.
            Entry(
                LocalMissedNotice(
                    callId = id,
                    name = m.str("name") ?: "",
                    at = m.double("at") ?: return@mapNotNull null,
                    reason = m.str("reason") ?: return@mapNotNull null,
                ),
                done = m["done"] == true,
            )
        }
        // Only do-not-disturb notices from the last 30 days are kept.
        return entries.filter {
            // The 30-day cutoff is 2,592,000 seconds before now. Since every write starts from
            // this filtered list, expired rows also leave the store on the next write.
            it.notice.reason == "do_not_disturb" &&
                it.notice.at > now() - 30 * 24 * 3600.0
        }
    }

    @Synchronized
    private fun write(person: String, rows: List<Entry>) {
        store.put(
            key(person),
            MiniJson.encode(
                rows.map {
                    mapOf(
                        "callId" to it.notice.callId,
                        "name" to it.notice.name,
                        "at" to it.notice.at,
                        "reason" to it.notice.reason,
                        "done" to it.done,
                    )
                },
            ),
        )
    }

    /** Remember a do-not-disturb missed call. A call id that is already stored is not added again. */
    @Synchronized
    fun add(notice: LocalMissedNotice, person: String) {
        if (person.isBlank() || notice.reason != "do_not_disturb") return
        val rows = read(person)
        // The duplicate check covers done rows too, so a call already replayed is never queued
        // again.
        if (rows.any { it.notice.callId == notice.callId }) return
        write(person, rows + Entry(notice, done = false))
    }

    /** Notices not yet marked done. */
    fun pending(person: String): List<LocalMissedNotice> =
        read(person).filter { !it.done }.map { it.notice }

    // Only one replay runs at a time.
    private var flushing = false

    /**
     * Replay every pending notice, then mark done the ones the server has.
     *
     * `claim` runs first: null leaves the notice queued, false means the server already has it, and
     * true means it still has to be sent with `post`, which must return true before it is marked done.
     */
    suspend fun flush(
        person: String,
        claim: suspend (LocalMissedNotice) -> Boolean?,
        post: suspend (LocalMissedNotice) -> Boolean,
    ) {
        synchronized(this) {
            // A second flush while one is running returns at once and replays nothing.
            if (flushing) return
            flushing = true
        }
        try {
            for (notice in pending(person)) {
                // A null claim leaves the notice pending for a later flush.
                val claimed = claim(notice) ?: continue
                // A false claim skips post and falls through to be marked done.
                if (claimed && !post(notice)) continue
                // The list is read again here because claim and post suspend. Writing back the
                // list read before the loop would drop notices added meanwhile.
                write(person, read(person).map {
                    if (it.notice.callId == notice.callId) it.copy(done = true) else it
                })
            }
        } finally {
            // This is reset in finally, so a claim or post that throws does not block later
            // flushes.
            synchronized(this) { flushing = false }
        }
    }
}
