/*
 * Keeps a per-call list of Stop cutoffs in cutoffs.json and sends each one through a CutoffSender
 * until the switchboard answers with a 2xx status. A 403 refusal is reported once through a
 * SupportPort. Every change to the list happens under lock and bumps generation, while retrySaves
 * writes a snapshot outside that lock and clears dirty only if nothing changed during the write.
 * kick runs flush on a shared daemon pool and folds overlapping kicks into one more pass;
 * otherwise it sets a timer for the next owed entry. flush claims each due entry, saves it, sends
 * it within a deadline, records the status and saves again.
 */
package network.handsoff.phone.record

import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import network.handsoff.phone.CallManifest
import network.handsoff.phone.ManifestJson
import network.handsoff.phone.seams.SupportPort

/**
 * The Stop outbox, one revision per call. Delivery is claimed before sending; a send result only
 * applies to the revision that was sent.
 */
class CutoffQueue(
    private val folder: File,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val support: SupportPort? = null,
    private val persist: (File, String, String) -> Unit = { dir, name, text -> CallManifest.writeAtomically(dir, name, text) },
) {
    /** confirmed is done sending but may still owe a support report; refused keeps retrying and still needs a support report */
    enum class State(val wire: String) {
        /**
         * wire is the string stored in the file; read maps it back to a state.
         */
        WAITING("waiting"), CONFIRMED("confirmed"), REFUSED("refused")
    }

    // retryAfterMs null means the entry is due at once on the next pass; tries drives backoffMs.
    data class Entry(
        val cutoff: StopCutoff,
        val state: State,
        val tries: Int,
        val lastStatus: Int? = null,
        val retryAfterMs: Long? = null,
        val refusalSeen: Boolean = false,
        val supportQueued: Boolean = false,
    )

    private val file = File(folder, "cutoffs.json")
    // lock and dispatchLock are the same object, so code holding dispatchLock excludes every
    // structural change here.
    internal val dispatchLock = Any()
    private val lock = dispatchLock // structural state only; sends run outside it
    internal val saveLock = Any() // serializes save attempts; latest snapshot wins
    // Loaded once at construction; a missing or unreadable file starts the queue empty.
    private var entries = read().toMutableList()
    /** callIds currently being sent, so overlapping passes cannot send one Stop twice */
    private val inFlight = HashSet<String>()
    // Set while a flush runs so that a second, overlapping flush returns at once instead of
    // waiting.
    private var flushing = false
    /** A structural change happened before a write succeeded. */
    private var dirty = false
    /** Monotonic revision for [dirty]; a write can only clear what it saw. */
    private var generation = 0L
    // Serializes reportRefusals so two callers cannot report the same refusal.
    private val reportsLock = Any()

    private fun read(): List<Entry> {
        // An IOException from readText, or content that asList does not accept as a list, yields
        // an empty queue.
        val array = try {
            Json.asList(Json.parse(file.readText()))
        } catch (_: IOException) {
            null
        } ?: return emptyList()
        return array.mapNotNull { node ->
            val entry = Json.asObject(node) ?: return@mapNotNull null
            // An element without a parseable cutoff object is dropped rather than failing the
            // whole load.
            val cutoff = Json.asObject(entry["cutoff"])?.let { StopCutoff.fromTree(it) }
                ?: return@mapNotNull null
            // A missing or unknown state string is treated as WAITING.
            val state = State.entries.firstOrNull { it.wire == entry["state"] } ?: State.WAITING
            val status = Json.asInt(entry["lastStatus"])
            // REFUSED survives a reload only when lastStatus is 403; otherwise it comes back as
            // WAITING. refusalSeen is also forced true by a stored 403.
            Entry(
                cutoff = cutoff,
                state = if (state == State.REFUSED && status != 403) State.WAITING else state,
                tries = Json.asInt(entry["tries"]) ?: 0,
                lastStatus = status,
                retryAfterMs = Json.asLong(entry["retryAfterMs"]),
                refusalSeen = entry["refusalSeen"] == true || status == 403,
                supportQueued = entry["supportQueued"] == true,
            )
        }
    }

    /**
     * Record a Stop revision before any network attempt. An existing revision is only replaced by one
     * with an earlier `at`.
     */
    fun publish(c: StopCutoff) {
        synchronized(lock) {
            val current = entries.firstOrNull { it.cutoff.callId == c.callId }
            // Only an earlier revision replaces the current one. For example, with current at=100,
            // a revision with at=90 replaces it, but one with at=100 or at=120 is ignored.
            if (current != null && c.at >= current.cutoff.at) return
            entries.removeAll { it.cutoff.callId == c.callId }
            // The replacement keeps the old agreementId and restarts as WAITING with 0 tries,
            // dropping lastStatus and the refusal flags.
            entries.add(Entry(if (current != null) c.copy(agreementId = current.cutoff.agreementId) else c, State.WAITING, 0))
            dirty = true
            generation++
        }
    }

    /** The revision currently kept for [callId], if any. */
    fun revision(callId: String): StopCutoff? = entry(callId)?.cutoff

    /** Write dirty state, with at most one save in flight; newer snapshots catch up after an older write. */
    fun retrySaves(): Boolean {
        synchronized(saveLock) {
            // The snapshot and the generation it reflects are taken together under lock, and the
            // disk write then runs without blocking publish.
            val (start, snapshot) = synchronized(lock) {
                if (!dirty) return true
                generation to entries.toList()
            }
            try {
                write(snapshot)
            } catch (_: IOException) {
                return false
            }
            return synchronized(lock) {
                // If a change landed during the write (for example, start 4 but generation now 5),
                // dirty stays set and false is returned, so a later call writes the newer
                // snapshot.
                if (generation == start) dirty = false
                !dirty
            }
        }
    }

    val unsaved: Boolean get() = synchronized(lock) { dirty }

    /** Publishes and saves, throwing if the save fails. */
    @Throws(IOException::class)
    fun record(c: StopCutoff) {
        publish(c)
        // This also throws when a concurrent change left dirty set, not only when the write itself
        // failed.
        if (!retrySaves()) throw IOException("Stop could not be kept on disk")
    }

    fun entry(callId: String): Entry? = synchronized(lock) { entries.firstOrNull { it.cutoff.callId == callId } }

    // Includes REFUSED entries, since they are still retried.
    val waiting: List<StopCutoff> get() = synchronized(lock) {
        entries.filter { it.state != State.CONFIRMED }.map { it.cutoff }
    }

    /** One delivery loop; later kicks collapse into one more pass. */
    private var delivering = false
    // Set by a kick that arrives during a pass; finishDelivery turns it into exactly one more
    // pass.
    private var kickPending = false
    // The pending timer pass, which is cancelled whenever a kick starts a pass directly.
    private var scheduled: ScheduledFuture<*>? = null
    /** Guards idle ownership across kick, schedule, and finish. */
    private val kickLock = Any()

    /** Starts a background delivery pass, then schedules a retry for the earliest entry still owed work. */
    fun kick(sender: CutoffSender) {
        synchronized(kickLock) {
            // The running pass will be followed by another, so this kick only records that it
            // happened.
            if (delivering) {
                kickPending = true
                return
            }
            // The pass started here covers the scheduled one, so that one is cancelled.
            scheduled?.cancel(false)
            scheduled = null
            delivering = true
            delivery.execute {
                try {
                    flush(sender)
                } finally {
                    finishDelivery(sender)
                }
            }
        }
    }

    private fun finishDelivery(sender: CutoffSender) {
        synchronized(kickLock) {
            delivering = false
            if (kickPending) {
                kickPending = false
                kick(sender)
            } else {
                // A null delay means no entry is owed work, so no timer is set and the queue stays
                // idle until the next kick.
                earliestRetryDelay()?.let { delay ->
                    scheduled = timer.schedule({ kick(sender) }, delay, TimeUnit.MILLISECONDS)
                }
            }
        }
    }

    private fun earliestRetryDelay(): Long? = synchronized(lock) {
        // Drops confirmed entries that owe nothing: those with no support port, with no refusal
        // seen, or with the report already queued. A confirmed entry with an unreported refusal
        // keeps the timer alive.
        entries
            .filter { !(it.state == State.CONFIRMED && (support == null || !it.refusalSeen || it.supportQueued)) }
            .mapNotNull { entry ->
                entry.retryAfterMs?.minus(nowMs())?.coerceIn(1L, BACKOFF_MAX_MS) ?: backoffMs(entry.tries)
            }
            .minOrNull()
    }

    /**
     * Sends the due Stops within [timeoutMs]; each one is claimed and saved before its send.
     *
     * Returns the callIds the switchboard confirmed this pass.
     */
    fun flush(sender: CutoffSender): List<String> = flush(BUDGET_MS, sender)

    fun flush(timeoutMs: Long, sender: CutoffSender): List<String> {
        // Persists earlier unsaved changes before this pass adds more.
        retrySaves()
        val due = synchronized(lock) {
            if (flushing) return emptyList()
            flushing = true
            val now = nowMs()
            var changed = false
            for (i in entries.indices) {
                // A retry time more than 60 s ahead, such as after the clock moved back, is pulled
                // in to now + 60000.
                if (entries[i].state != State.CONFIRMED && (entries[i].retryAfterMs ?: 0L) > now + BACKOFF_MAX_MS) {
                    entries[i] = entries[i].copy(retryAfterMs = now + BACKOFF_MAX_MS)
                    changed = true
                }
            }
            if (changed) {
                dirty = true
                generation++
            }
            // A null retryAfterMs counts as Long.MIN_VALUE, so fresh entries and entries whose
            // last send got no status are due now.
            entries.filter { it.state != State.CONFIRMED && (it.retryAfterMs ?: Long.MIN_VALUE) <= now }
                .map { it.cutoff }
        }
        val confirmed = mutableListOf<String>()
        // A negative timeout becomes 0, so the deadline has already passed and no send starts.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs.coerceAtLeast(0L))
        try {
            retrySaves()
            for (cutoff in due) {
                // Checked before claiming, so entries skipped here keep their tries and retry
                // time.
                if (System.nanoTime() >= deadline || Thread.currentThread().isInterrupted) break
                val claimed = synchronized(lock) {
                    // Matches the exact revision. If publish replaced it after due was built, or
                    // another pass has the callId in flight, it is skipped.
                    val idx = entries.indexOfFirst { it.cutoff == cutoff && it.state != State.CONFIRMED }
                    if (idx < 0 || !inFlight.add(cutoff.callId)) {
                        false
                    } else {
                        // Clearing retryAfterMs makes the entry due on the next pass if this
                        // process stops mid-send; capping tries keeps the counter from
                        // overflowing.
                        entries[idx] = entries[idx].copy(
                            tries = (entries[idx].tries + 1).coerceAtMost(MAX_BACKOFF_TRIES),
                            retryAfterMs = null,
                        )
                        dirty = true
                        generation++
                        true
                    }
                }
                if (!claimed) continue
                // The claim reaches disk before the network call.
                retrySaves()

                // The send runs on the shared pool, and inFlight is released only when it really
                // ends. A send that outlives this pass's wait therefore still blocks a second send
                // for that callId.
                val sendTask = FutureTask { sender.send(cutoff) }
                delivery.execute {
                    try {
                        sendTask.run()
                    } finally {
                        synchronized(lock) { inFlight.remove(cutoff.callId) }
                    }
                }
                val status = try {
                    // Waits only for what is left of the pass budget.
                    sendTask.get((deadline - System.nanoTime()).coerceAtLeast(0L), TimeUnit.NANOSECONDS)
                } catch (_: TimeoutException) {
                    // cancel(true) interrupts the worker thread; the null status leaves the entry
                    // due again at once.
                    sendTask.cancel(true)
                    null
                } catch (_: ExecutionException) {
                    null
                } catch (_: InterruptedException) {
                    sendTask.cancel(true)
                    Thread.currentThread().interrupt()
                    null
                }
                synchronized(lock) {
                    val idx = entries.indexOfFirst { it.cutoff == cutoff }
                    if (idx >= 0) {
                        // The result applies only to the revision that was sent. With a status,
                        // the next try waits backoffMs(tries); for example, tries 3 gives now +
                        // 8000 ms.
                        val retryAfter = status?.let { nowMs() + backoffMs(entries[idx].tries) }
                        var next = entries[idx].copy(lastStatus = status, retryAfterMs = retryAfter)
                        if (status != null && status in 200..299) {
                            next = next.copy(state = State.CONFIRMED, retryAfterMs = null)
                            confirmed.add(cutoff.callId)
                        } else if (status == 403) {
                            next = next.copy(state = State.REFUSED, refusalSeen = true)
                        }
                        entries[idx] = next
                        dirty = true
                        generation++
                    }
                }
                retrySaves()
            }
            // Runs inside the try, so flushing stays set until reporting finishes.
            support?.let { reportRefusals(it) }
        } finally {
            // Cleared even after a break or an exception, otherwise every later flush would return
            // empty.
            synchronized(lock) { flushing = false }
        }
        return confirmed
    }

    /** One support event per Stop: queued support never repeats on later passes. */
    fun reportRefusals(port: SupportPort): Boolean = synchronized(reportsLock) {
        var pending = false
        // A snapshot, so port.report runs outside lock.
        val refused = synchronized(lock) {
            entries.filter { it.refusalSeen && !it.supportQueued }.map { it.cutoff }
        }
        for (cutoff in refused) {
            // The entry's current state must be on disk before the report is made. If saving
            // fails, the entry is skipped and the call returns true.
            if (!retrySaves()) {
                pending = true
                continue
            }
            try {
                port.report(
                    cutoff.callId,
                    "stopCutoffRefused",
                    "The switchboard refused this Stop (403: not on this call). The phone keeps retrying it.",
                )
                // supportQueued is set only after report returns normally, so a failed report is
                // retried on a later pass.
                synchronized(lock) {
                    val idx = entries.indexOfFirst { it.cutoff == cutoff }
                    if (idx >= 0) {
                        entries[idx] = entries[idx].copy(supportQueued = true)
                        dirty = true
                        generation++
                    }
                }
                // If this save fails, the report was already made. supportQueued is set in memory,
                // though, so it is not repeated in this process.
                if (!retrySaves()) pending = true
            } catch (_: Exception) {
                pending = true
            }
        }
        pending
    }

    private fun write(snapshot: List<Entry>) {
        // Creates the folder first so the first write also works; the name matches the file read
        // at construction.
        folder.mkdirs()
        persist(
            folder,
            "cutoffs.json",
            ManifestJson.pretty(
                snapshot.map {
                    mapOf(
                        "cutoff" to it.cutoff.toTree(),
                        "state" to it.state.wire,
                        "tries" to it.tries,
                        "lastStatus" to it.lastStatus,
                        "retryAfterMs" to it.retryAfterMs,
                        "refusalSeen" to it.refusalSeen,
                        "supportQueued" to it.supportQueued,
                    )
                },
            ),
        )
    }

    companion object {
        /** retry cadence cap for waiting Stops */
        private const val BACKOFF_MAX_MS = 60_000L
        private const val BUDGET_MS = 10_000L
        private const val MAX_BACKOFF_TRIES = 1_000_000

        /**
         * tries is clamped to 1..6 before shifting: 0 or 1 gives 2000 ms, 5 gives 32000 ms, and 6
         * gives 64000 ms, capped to 60000.
         */
        private fun backoffMs(tries: Int): Long =
            minOf(BACKOFF_MAX_MS, 1_000L shl tries.coerceIn(1, 6))

        /** Sends run on daemon threads shared by all queues, so a slow response never blocks the caller. */
        private val delivery: ExecutorService = Executors.newCachedThreadPool { run ->
            Thread(run, "stop-delivery").apply { isDaemon = true }
        }

        /**
         * One daemon thread, shared by every queue, fires all scheduled retry kicks.
         */
        private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { run ->
            Thread(run, "stop-retry").apply { isDaemon = true }
        }
    }
}
