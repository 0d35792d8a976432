package network.handsoff.phone.calls

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import network.handsoff.phone.ManifestJson
import network.handsoff.phone.MiniJson
import network.handsoff.phone.calls.CrashSupport.ExitRecord

/**
 * The shipping of crash reports through a [SupportOutbox], folded to the server's shape by [CrashSupport].
 *
 * Two roads feed it: [Companion.install]'s handler keeps what an uncaught throwable is worth, and
 * Android's own exit records carry everything else. They overlap, and a crash the handler has
 * already written is not taken again from the record.
 */
class CrashReports(
    folder: File,
    signedIn: () -> Boolean,
    private val sendBody: suspend (String) -> String,
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val retryEveryMs: Long = 60_000,
) {
    private val dir = folder.also { it.mkdirs() }
    val outbox = SupportOutbox(
        folder,
        { body, _ -> deliver(body) },
        { _ -> null },
        { _ -> null },
        signedIn,
        nowMs,
    )

    /** The ids already handed to the outbox. */
    private val seenFile: File
        get() = File(dir, "diagnostics-seen.note")

    /**
     * The ids of refused bodies whose refusal could not be written; [flush] notes them and drops
     * their bodies before the outbox sends again.
     */
    private val refusedUnnoted = HashSet<String>()

    private val lock = Any()

    /** The id a body files under, or null when none can be read from it. */
    private fun idOf(body: String): String? =
        Json.obj(body)?.let { str(it, "callId") }

    private fun seen(): Set<String> {
        // A missing or unparsable file counts as nothing seen.
        val saved = runCatching {
            (Json.parse(seenFile.readText()) as? List<*>)?.mapNotNull { it as? String }?.toSet()
        }.getOrNull() ?: emptySet()
        val ids = HashSet(saved)
        // A body waiting in the outbox has already been handed over, whether or not the saved list knows it.
        for (path in outbox.pending) {
            runCatching { idOf(path.readText()) }.getOrNull()?.let { ids.add(it) }
        }
        // Only written when the pending bodies added something, so a plain read does not rewrite
        // the file.
        if (ids != saved) save(ids)
        return ids
    }

    private fun save(ids: Set<String>) {
        // A failed write is left alone; the pending bodies are folded back in by the next read.
        runCatching { seenFile.writeText(MiniJson.encode(ids.toList())) }
    }

    /**
     * Hand each report not seen before to the outbox and return how many were added; the reports
     * of [seenOnly] are only marked as seen, never sent.
     */
    fun enqueue(bodies: List<Map<String, Any?>>, seenOnly: List<Map<String, Any?>> = emptyList()): Int {
        synchronized(lock) {
            // A copy of the set that seen() returns, since ids are added to it below.
            val known = HashSet(seen())
            val before = known.size
            // Suppressed exit records are only marked, so a later run reading the same system
            // records does not send the crash the handler already wrote.
            for (report in CrashSupport.reports(seenOnly)) known += report.id
            if (known.size != before) save(known)
            var added = 0
            for (report in CrashSupport.reports(bodies)) {
                if (report.id !in known) {
                    outbox.enqueue(report.id, report.body)
                    // The seen list is saved after every single add, so a process killed partway
                    // through leaves no id that the outbox holds but the seen list lacks.
                    known += report.id; save(known)
                    added++
                }
            }
            return added
        }
    }

    /** The last refusals, kept as small summaries without the body. */
    private val refusedFile: File
        get() = File(dir, "diagnostics-refused.note")

    /** Append a summary of a body the switchboard refused to [refusedFile], keeping the last 20. */
    private fun noteRefusal(body: String) {
        val b = Json.obj(body) ?: emptyMap()
        val kept = runCatching {
            (Json.parse(refusedFile.readText()) as? List<*>)?.mapNotNull { it as? Map<*, *> }
        }.getOrNull() ?: emptyList()
        val entry = buildMap<String, Any> {
            put("callId", str(b, "callId") ?: "unknown")
            put("reason", "switchboard-refused")
            put("at", nowMs() / 1000)
            // Only a few descriptive fields are kept, never the whole body.
            for (k in listOf("kind", "build", "os", "topAppFrame", "occurrences")) b[k]?.let { put(k, it) }
        }
        // Unlike the seen list, this write is not caught; the IOException reaches deliver or
        // flush, which keep the id for another try.
        refusedFile.writeText(MiniJson.encode((kept + entry).takeLast(20)))
    }

    private suspend fun deliver(body: String): String {
        return try {
            sendBody(body)
        } catch (refused: SupportRefused) {
            // The write is tried before the refusal is passed on, because a refusal passed on
            // loses the body for good.
            try {
                noteRefusal(body)
            } catch (e: IOException) {
                // The refusal could not be written: keep the id for the next flush and defer the body.
                synchronized(lock) { idOf(body)?.let { refusedUnnoted.add(it) } }
                // Deferring keeps the body in the outbox; rethrowing the refusal here would let it
                // be dropped with no record of why.
                throw SupportDeferred()
            }
            throw refused
        }
    }

    /**
     * Note the refusals that could not be written before and drop their bodies, then flush the outbox.
     */
    suspend fun flush(): Int {
        for (path in outbox.pending) {
            val body = runCatching { path.readText() }.getOrNull() ?: continue
            val id = idOf(body) ?: continue
            val unnoted = synchronized(lock) { refusedUnnoted.contains(id) }
            if (unnoted) {
                try {
                    noteRefusal(body)
                    path.delete()
                    synchronized(lock) { refusedUnnoted.remove(id) }
                } catch (e: IOException) {
                    // Still unnoted; the next flush tries again.
                }
            }
        }
        // Refused bodies whose refusal was written have already been thrown back to the outbox as
        // refused; only the unnoted ones were deferred, so they are cleared here before the outbox
        // sends them again.
        return outbox.flush()
    }
    fun hasPending(): Boolean = outbox.pending.isNotEmpty()

    /**
     * Retry flushing every [retryEveryMs] until the outbox is empty. One loop at a time; a second
     * waker returns at once.
     */
    fun wake(scope: CoroutineScope) {
        // Checked and set under the lock, so two wakers racing cannot both start a loop.
        synchronized(lock) { if (running) return; running = true }
        scope.launch {
            try {
                while (true) {
                    // A failed flush is swallowed so the loop keeps retrying; only an empty outbox
                    // ends it.
                    runCatching { flush() }
                    if (!hasPending()) return@launch
                    delay(retryEveryMs)
                }
            } finally {
                // Cleared even when the scope is cancelled during the delay, or no later wake
                // could start a loop again.
                synchronized(lock) { running = false }
            }
        }
    }
    private var running = false

    companion object {
        /** An exit record this close in time to a crash the handler wrote is that crash: not counted twice. */
        const val SAME_CRASH_MS = 10_000L

        /** Where the handler's bodies wait, until the next process hands them to the outbox. */
        const val PENDING_DIR = "crash-pending"

        /**
         * The handler a shipping install puts in place of the default: write the throwable to disk,
         * then pass it on to [previous].
         */
        fun handler(
            pending: File,
            build: String,
            os: String,
            nowMs: () -> Long,
            previous: Thread.UncaughtExceptionHandler?,
        ): Thread.UncaughtExceptionHandler = Thread.UncaughtExceptionHandler { thread, throwable ->
            runCatching {
                pending.mkdirs()
                val at = nowMs()
                val body = CrashSupport.fromThrowable(throwable, build, os, at)
                // Through a temporary name, so a half-written file is never read as a crash.
                val tmp = File(pending, ".tmp-$at")
                tmp.writeText(ManifestJson.pretty(linkedMapOf("atMs" to at, "body" to body)))
                // The rename is the last step, and only a name starting with "crash-" is read, so
                // the temporary file is never listed.
                tmp.renameTo(File(pending, "crash-$at.json"))
            }
            // Called outside runCatching, so the previous handler still runs when the write fails.
            previous?.uncaughtException(thread, throwable)
        }

        /** Install [handler] as the default, passing on to the handler in place at call time. */
        fun install(app: Context, build: String, os: String) = Thread.setDefaultUncaughtExceptionHandler(
            handler(
                File(app.noBackupFilesDir, PENDING_DIR), build, os,
                System::currentTimeMillis, Thread.getDefaultUncaughtExceptionHandler(),
            ),
        )

        /** Sorted, so the bodies come out in the order they were written in; each file is deleted once read. */
        fun keptByHandler(pending: File): List<Pair<Long, Map<String, Any?>>> {
            val kept = mutableListOf<Pair<Long, Map<String, Any?>>>()
            for (path in (pending.listFiles { f -> f.isFile && f.name.startsWith("crash-") }
                ?: emptyArray()).sortedBy { it.name }) {
                val root = runCatching { Json.obj(path.readText()) }.getOrNull()
                val body = root?.get("body") as? Map<String, Any?>
                val at = (root?.get("atMs") as? Number)?.toLong()
                if (body != null && at != null) kept += at to body
                // A body that will not parse is dropped with its file, or it waits forever.
                path.delete()
            }
            return kept
        }

        /** Whether [record] is a crash the handler already wrote, within [SAME_CRASH_MS] of it. */
        private fun sameCrash(kept: List<Pair<Long, Map<String, Any?>>>, record: ExitRecord): Boolean =
            record.reason == ApplicationExitInfo.REASON_CRASH && kept.any { (at, _) ->
                abs(at - record.timestampMs) <= SAME_CRASH_MS
            }

        /**
         * The bodies in hand: what the handler wrote, and what the system's own records add to it;
         * never the same crash twice.
         */
        fun bodiesFor(
            kept: List<Pair<Long, Map<String, Any?>>>,
            exits: List<ExitRecord>,
            build: String,
            os: String,
        ): List<Map<String, Any?>> = kept.map { it.second } +
            exits.filterNot { sameCrash(kept, it) }.mapNotNull { CrashSupport.fromExit(it, build, os) }

        /** The exit records of crashes the handler already wrote, as bodies. */
        fun suppressedFor(
            kept: List<Pair<Long, Map<String, Any?>>>,
            exits: List<ExitRecord>,
            build: String,
            os: String,
        ): List<Map<String, Any?>> =
            exits.filter { sameCrash(kept, it) }.mapNotNull { CrashSupport.fromExit(it, build, os) }

        /** Read at most [max] bytes of [input] as UTF-8 text. */
        fun readBounded(input: InputStream, max: Int): String {
            val out = ByteArrayOutputStream()
            val buf = ByteArray(4096)
            while (out.size() < max) {
                // The request is cut to what is left under max, so at most max bytes are read.
                // With max 10,000 the reads are 4096, 4096, then 1808.
                val n = input.read(buf, 0, min(buf.size, max - out.size()))
                if (n < 0) break
                out.write(buf, 0, n)
            }
            // A cut at max can split a multi-byte character; the decoder replaces the broken tail
            // rather than failing.
            return out.toByteArray().toString(Charsets.UTF_8)
        }

        /** The system's record of the last sixteen times this app went away; empty when it cannot be read. */
        fun exitsOf(app: Context): List<ExitRecord> = runCatching {
            val manager = app.getSystemService(ActivityManager::class.java)
            // Asks for at most 16 records; pid 0 means records from any process of the package.
            manager.getHistoricalProcessExitReasons(app.packageName, 0, 16).map { info ->
                // A trace is read only for an ANR.
                val trace = if (info.reason == ApplicationExitInfo.REASON_ANR) {
                    // The trace is capped at 256 KiB, and a failed read leaves the record without
                    // one rather than dropping it.
                    runCatching { info.traceInputStream?.use { readBounded(it, 256 * 1024) } }.getOrNull()
                } else null
                ExitRecord(info.reason, info.timestamp, info.description, trace)
            }
        }.getOrNull() ?: emptyList()
    }
}
