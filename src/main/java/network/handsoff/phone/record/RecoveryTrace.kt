package network.handsoff.phone.record

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.RandomAccessFile

import network.handsoff.phone.MiniJson
import network.handsoff.phone.TraceScrub

/**
 * Appends the synthetic `call-recovered` event to a salvaged call's trace, so the trace
 * itself shows that this recording was repaired. The event takes `t` = the last `t` found
 * in the file and `wall` = now in seconds. Skipped when the call has no trace, when the
 * trace was already uploaded, or while the trace is still open. Best-effort: I/O failures
 * are swallowed and leave the trace as it was.
 */
object RecoveryTrace {
    /** The event `name` written by [note]. */
    const val EVENT = "call-recovered"

    /**
     * Append the synthetic event for a just-salvaged [folder]. [detail] entries and the
     * [deleted] entries (keyed `deleted.<key>`) go into `d`; with both empty the event has
     * no `d`. The row is scrubbed at encode. [wallMs] supplies the wall clock.
     */
    fun note(
        folder: File,
        detail: Map<String, String>,
        deleted: Map<String, String>,
        wallMs: () -> Long = { System.currentTimeMillis() },
    ) {
        val trace = File(folder, "trace.jsonl")
        // An uploaded trace is left untouched so the event never lands after upload.
        if (!trace.exists() || File(folder, "trace-uploaded.json").exists()) return
        // A trace still open for writing belongs to its writer; appending here could interleave
        // rows.
        if (OpenTraces.contains(folder.name)) return
        // LinkedHashMap keeps detail keys first in their given order, then the deleted entries.
        val merged = LinkedHashMap(detail)
        deleted.forEach { (k, v) -> merged["deleted.$k"] = v }
        val row = TraceScrub.row(
            MiniJson.encode(
                linkedMapOf(
                    "k" to "event",
                    "t" to lastTime(trace),
                    "wall" to wallMs() / 1000.0,
                    "name" to EVENT,
                    "d" to merged.takeIf { it.isNotEmpty() },
                ),
            ),
        )
        try {
            FileWriter(trace, true).use { out ->
                // If the file ends mid-line, start on a fresh line so two records never
                // share one.
                out.write((if (endsWithNewline(trace)) "" else "\n") + row + "\n")
            }
        } catch (_: IOException) {
        }
    }

    internal fun endsWithNewline(file: File): Boolean =
        try {
            RandomAccessFile(file, "r").use { f ->
                val length = f.length()
                // An empty file counts as ending on a newline, so the first row is not preceded by
                // a blank line.
                length == 0L || run {
                    f.seek(length - 1)
                    f.read() == '\n'.code
                }
            }
        } catch (_: IOException) {
            true // unreadable tail: don't manufacture blank lines
        }

    /** Matches a row's `"t":seconds` field. */
    private val timePattern = Regex(""""t":(-?[0-9]+(?:\.[0-9]+)?(?:[eE][-+]?[0-9]+)?)""")

    /** The last `t` found scanning the file's lines backwards, reading no more than the
     *  final 8 KiB; 0.0 if none is found or the file can't be read. */
    internal fun lastTime(file: File): Double =
        try {
            RandomAccessFile(file, "r").use { f ->
                val length = f.length()
                // Reading only the tail bounds the cost on long traces; a 20000-byte file is read
                // from offset 11808.
                val from = (length - 8192).coerceAtLeast(0)
                f.seek(from)
                // The tail is at most 8192 bytes, so the Int conversion cannot overflow.
                val bytes = ByteArray((length - from).toInt())
                f.readFully(bytes)
                String(bytes, Charsets.UTF_8)
            }.split('\n').asReversed().firstNotNullOfOrNull {
                timePattern.find(it)?.groupValues?.get(1)?.toDoubleOrNull()
            } ?: 0.0
        } catch (_: IOException) {
            0.0
        }
}
