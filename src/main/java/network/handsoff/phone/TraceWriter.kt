package network.handsoff.phone

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.Writer
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Append-only writer for one call's trace.jsonl. One writer per open
 * call, one single-thread pool owning every byte it writes; that single
 * thread keeps rows in the order they were handed in.
 *
 * Capped and counted rather than full or lost silently:
 *
 * - A byte cap refuses rows past [byteCap]; rows starting with
 *   `{"k":"event"` may use [EVENT_RESERVE] bytes of headroom beyond it.
 * - The queue sheds once [capacity] rows are pending; event rows get
 *   [EVENT_QUEUE_EXTRA] rows of extra headroom.
 * - A dropped run of rows is never silent: every row that is shed, runs
 *   into the cap or fails to write bumps the count, and the run is
 *   recorded with one row before the next row that gets through:
 *   `{"k":"event",...,"name":"trace-dropped","d":{"rows":"<n>"}}`.
 *   Reaching the byte cap is noted once as "trace-capped".
 */
class TraceWriter(
    private val file: File,
    private val byteCap: Long = DEFAULT_BYTE_CAP,
    private val capacity: Int = DEFAULT_CAPACITY,
    private val now: () -> Double = { System.nanoTime() / 1e9 },
    private val wall: () -> Double = { System.currentTimeMillis() / 1000.0 },
    private val onClosed: () -> Unit = {},
    open: (File) -> Writer = {
        BufferedWriter(FileWriter(it, true), 16 * 1024)
    },
) {
    // One daemon thread: a queued tail may be lost when the process
    // dies, but the writer never keeps the process alive.
    private val pool = Executors.newSingleThreadExecutor { r ->
        Thread(r, "h1-trace").apply { isDaemon = true }
    }
    private val out: Writer = open(file)
    private val pending = AtomicInteger()
    // Rows lost since the last "trace-dropped" row: recorded as one row
    // before the next row that gets written.
    private val owed = AtomicInteger()
    private var capped = false   // "trace-capped" is written only once

    /** Lifetime rows this call's trace lost (queue shed, write error,
     *  byte cap). */
    val droppedRows: Int get() = lost.get()
    private val lost = AtomicInteger()

    // Bytes in the file so far, starting from what it already held.
    private val size = AtomicLong(file.length())

    /** Rows queued behind the pool. */
    val queued: Int get() = pending.get()

    /** One row in, from any thread. May be refused when the queue has
     *  fallen far behind (see header). */
    fun line(text: String) {
        // Event rows get extra queue and byte headroom.
        val event = text.startsWith("""{"k":"event"""")
        // Shed before it is queued, and count it.
        val limit = if (event) capacity + EVENT_QUEUE_EXTRA else capacity
        // The check and the increment below are not one atomic step, so under concurrent callers
        // pending can briefly go a little past the limit.
        if (pending.get() >= limit) {
            owed.incrementAndGet()
            lost.incrementAndGet()
            return
        }
        pending.incrementAndGet()
        try {
            pool.execute {
                try {
                    write(text, event)
                    // Queue idle: hand the bytes to the file so the trace
                    // outlives a torn process
                    if (pending.get() <= 1) {
                        try { out.flush() } catch (e: IOException) {}
                    }
                } finally {
                    pending.decrementAndGet()
                }
            }
        } catch (e: RejectedExecutionException) {
            // Once close() has shut the pool, a late row is refused without being counted as lost.
            pending.decrementAndGet()    // pool shut down under close()
        }
    }

    // Runs on the pool's thread.
    private fun write(text: String, event: Boolean) {
        val bytes = try {
            text.toByteArray(Charsets.UTF_8).size + 1L
        } catch (e: IOException) {
            // A row must never take the pool thread down; count it.
            lost.incrementAndGet(); owed.incrementAndGet(); return
        }
        // Event rows get EVENT_RESERVE bytes past the cap, so with the defaults events keep
        // landing up to 24 MiB + 64 KiB.
        val cap = if (event) byteCap + EVENT_RESERVE else byteCap
        try {
            // The +1 in bytes is the newline; a row of 10 UTF-8 bytes takes 11.
            if (bytes + size.get() > cap) {
                // Over the cap: count the row and note the cap once
                lost.incrementAndGet()
                owed.incrementAndGet()
                // capped is read and set only on the pool thread, so it needs no atomic.
                if (!capped) {
                    capped = true
                    // The capped note is forced past the cap and does not clear owed, so the next
                    // row that fits still writes a trace-dropped row first.
                    raw(note("trace-capped", mapOf("bytes" to "${size.get()}")), force = true)
                }
                return
            }
            // Record the rows lost since the last row that got through
            val shed = owed.getAndSet(0)
            if (shed > 0) {
                // Forced past the byte cap so the count is never lost.
                raw(note("trace-dropped", mapOf("rows" to "$shed")), force = true)
            }
            raw(text)
        } catch (e: IOException) {
            // A failed write keeps the counting promise and never takes
            // the pool thread down.
            lost.incrementAndGet()
            owed.incrementAndGet()
        }
    }

    // Pool thread only. Unforced rows stop at the byte cap plus
    // EVENT_RESERVE.
    private fun raw(text: String, force: Boolean = false) {
        val bytes = text.toByteArray(Charsets.UTF_8).size + 1L
        // Unforced rows are refused silently here; write() has already checked its own cap, so
        // this refuses only ordinary rows pushed past the event limit by a forced note.
        if (!force && size.get() + bytes > byteCap + EVENT_RESERVE) return
        out.write(text); out.write("\n"); size.addAndGet(bytes)
    }

    private fun note(name: String, detail: Map<String, String>): String =
        MiniJson.encode(linkedMapOf<String, Any?>(
            "k" to "event", "t" to now(), "wall" to wall(), "name" to name, "d" to detail))

    /** Convenience emitter; the row is scrubbed like any event row
     *  (see [TraceScrub.row]). */
    fun event(
        name: String,
        detail: Map<String, String> = emptyMap(),
        t: Double = now(),
        wall: Double = this.wall(),
    ) = line(TraceScrub.row(MiniJson.encode(linkedMapOf<String, Any?>(
        "k" to "event", "t" to t, "wall" to wall, "name" to name,
        "d" to detail.ifEmpty { null }))))

    // Queued behind rows already handed in, so they reach the file first; after close() this
    // throws RejectedExecutionException.
    fun flush() = pool.execute {
        try { out.flush() } catch (e: IOException) {}
    }

    fun close() {
        pool.execute {
            try {
                out.flush()
                out.close()
            } catch (e: IOException) {
                // Nothing more to save; onClosed still runs.
            } finally {
                // onClosed runs whether or not flush and close succeeded, so the open-trace flag
                // is always cleared.
                onClosed()
            }
        }
        // shutdown lets the queued close task finish but refuses anything handed in later.
        pool.shutdown()
    }

    companion object {
        const val DEFAULT_BYTE_CAP = 24L * 1024 * 1024
        const val DEFAULT_CAPACITY = 4096
        // Byte headroom event rows may use past the byte cap.
        const val EVENT_RESERVE = 65536
        // Queue headroom past the capacity, event rows only.
        private const val EVENT_QUEUE_EXTRA = 1024
    }
}
