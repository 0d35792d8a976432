/*
 * Turns crash evidence into JSON-ready report maps. fromThrowable handles a live throwable and
 * fromExit handles an exit record; both start from base, add their frames through withFrames, and
 * cut free text with bounded. mainThreadFrames supplies frames for ANR records by parsing the
 * trace text. reports then shrinks each body under the request size limit and merges identical
 * bodies into one Report per SHA-256 id, with an occurrence count.
 */
package network.handsoff.phone.calls

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.time.Instant
import network.handsoff.phone.ManifestJson

/** Privacy-filtered Android crash/ANR reports. ANRs and native crashes are built from
 *  application exit records; uncaught Kotlin/Java throwables are captured while the phone
 *  app is still alive.
 */
object CrashSupport {
    /**
     * Cap on frames kept per report; a longer stack keeps its topmost 128 and sets
     * framesTruncated.
     */
    const val MAX_FRAMES = 128
    /**
     * reports trims each body's pretty JSON to at most 1 KiB below this, 64512 bytes, for as long
     * as the body still has frames.
     */
    const val MAX_REQUEST_BYTES = 64 * 1024
    /**
     * Prefix that marks a frame symbol as the app's own code when withFrames picks topAppFrame.
     */
    const val HANDLER_PACKAGE = "network.handsoff.phone"

    class ExitRecord(
        val reason: Int,
        val timestampMs: Long,
        val description: String?,
        val trace: String?,
    )

    class Report(
        val id: String,
        val body: Map<String, Any?>,
    )

    /** Cuts the UTF-8 form of [value] to at most 512 bytes; a character the cut splits is dropped. */
    fun bounded(value: String): String {
        val bytes = value.toByteArray(Charsets.UTF_8)
        return String(bytes.copyOf(minOf(bytes.size, 512)), Charsets.UTF_8).trimEnd('\uFFFD')
    }

    /**
     * Line numbers of zero or less become null.
     */
    private fun frame(element: StackTraceElement): Map<String, Any?> =
        linkedMapOf<String, Any?>(
            "symbol" to bounded("${element.className}.${element.methodName}"),
            "file" to element.fileName?.let(::bounded),
            "line" to element.lineNumber.takeIf { it > 0 },
        )

    private fun base(
        kind: String,
        source: String,
        build: String,
        os: String,
        atMs: Long,
    ): LinkedHashMap<String, Any> {
        // Report time is widened to the surrounding whole hour.
        val begin = atMs - Math.floorMod(atMs, 3_600_000L)
        // Example: atMs 5_400_000 gives begin 3_600_000, so the window runs from
        // 1970-01-01T01:00:00Z to 02:00:00Z; floorMod makes negative times round down as well.
        return linkedMapOf(
            "kind" to kind,
            "source" to source,
            "platform" to "android",
            "build" to bounded(build),
            "os" to bounded(os),
            "timeStampBegin" to Instant.ofEpochMilli(begin).toString(),
            "timeStampEnd" to Instant.ofEpochMilli(begin + 3_600_000L).toString(),
        )
    }

    private fun withFrames(
        body: MutableMap<String, Any>,
        frames: List<Map<String, Any?>>,
        truncated: Boolean,
    ): Map<String, Any> {
        // Frames arrive in stack order, top first, so topAppFrame is the first app frame nearest
        // the point of failure.
        body["frames"] = frames
        body["framesTruncated"] = truncated
        frames
            .firstOrNull { (it["symbol"] as? String)?.startsWith(HANDLER_PACKAGE) == true }
            ?.let { body["topAppFrame"] = it["symbol"] as String }
        return body
    }

    fun fromThrowable(
        throwable: Throwable,
        build: String,
        os: String,
        atMs: Long,
    ): Map<String, Any> {
        val frames = throwable.stackTrace.map(::frame)
        val body = base("crash", "android-exception", build, os, atMs)
        body["exceptionType"] = bounded(throwable::class.java.name)
        // Walks the cause chain from the direct cause onward; take(8) bounds it, even for a chain
        // that loops back on itself.
        val causes =
            generateSequence(throwable.cause) { it.cause }
                .take(8)
                .map { bounded(it::class.java.name) }
                .toList()
        if (causes.isNotEmpty()) body["causeTypes"] = causes
        return withFrames(body, frames.take(MAX_FRAMES), frames.size > MAX_FRAMES)
    }

    /**
     * Returns null for any exit reason other than the three mapped below, so callers skip that
     * record.
     */
    fun fromExit(
        record: ExitRecord,
        build: String,
        os: String,
    ): Map<String, Any>? {
        val (kind, reason) =
            when (record.reason) {
                4 -> "crash" to "REASON_CRASH"
                5 -> "crash" to "REASON_CRASH_NATIVE"
                6 -> "hang" to "REASON_ANR"
                else -> return null
            }
        val body = base(kind, "android-exit", build, os, record.timestampMs)
        body["terminationReason"] = reason
        record.description?.let {
            // For a description containing "signal 11 (SIGSEGV)", signal becomes "SIGSEGV"; the
            // number is not kept.
            Regex("signal (\\d+) \\((SIG[A-Z0-9]+)\\)").find(it)?.let { match ->
                body["signal"] = match.groupValues[2]
            }
        }
        // Only ANR records carry parsed frames; crash exits get an empty list with framesTruncated
        // false.
        val frames = if (record.reason == 6) mainThreadFrames(record.trace ?: "") else emptyList()
        return withFrames(body, frames.take(MAX_FRAMES), frames.size > MAX_FRAMES)
    }

    /**
     * Matches a trace line such as "  at a.B.c(B.java:42)", capturing a.B.c and B.java:42.
     */
    private val threadLine = Regex("^\\s*at (\\S+)\\((.*)\\)")

    /** Frames of the "main" thread section of an ANR trace dump. */
    fun mainThreadFrames(trace: String): List<Map<String, Any?>> {
        val frames = mutableListOf<Map<String, Any?>>()
        var inMain = false
        for (line in trace.lineSequence()) {
            // A line starting with a quote is a thread header; it turns inMain on only for the
            // thread named main.
            if (line.startsWith("\"")) {
                inMain = line.startsWith("\"main\"")
                continue
            }
            // The first blank line after at least one main frame ends the section; blank lines
            // before any frame are passed over.
            if (inMain && line.isBlank() && frames.isNotEmpty()) break
            if (!inMain) continue
            val match = threadLine.find(line) ?: continue
            val location = match.groupValues[2]
            frames +=
                linkedMapOf(
                    "symbol" to bounded(match.groupValues[1]),
                    "file" to if (location.contains(':')) bounded(location.substringBefore(':')) else null,
                    "line" to location.substringAfter(':', "").toIntOrNull(),
                )
        }
        return frames
    }

    /** Shrinks oversized bodies by dropping frames and merges identical bodies by their hash. */
    @Throws(NoSuchAlgorithmException::class)
    fun reports(bodies: List<Map<String, Any?>>): List<Report> {
        // Keyed by hex digest in first-seen order, each entry holds the shrunk body and how many
        // inputs produced it.
        val merged = linkedMapOf<String, Pair<Map<String, Any?>, Int>>()
        for (body in bodies) {
            var current = body
            var frames = current["frames"] as? List<*> ?: emptyList<Any>()
            // Drops bottom frames one at a time; a body with no frames left is kept even if it is
            // still too large.
            while (ManifestJson.pretty(current).toByteArray().size > MAX_REQUEST_BYTES - 1024 && frames.isNotEmpty()) {
                frames = frames.dropLast(1)
                current = current + mapOf("frames" to frames, "framesTruncated" to true)
            }
            // The hash covers the shrunk body without occurrences, so the same failure within the
            // same hour window yields the same id.
            val id =
                MessageDigest
                    .getInstance("SHA-256")
                    .digest(ManifestJson.pretty(current).toByteArray())
                    .joinToString("") { "%02x".format(it) }
            val previous = merged[id]
            merged[id] = current to ((previous?.second ?: 0) + 1)
        }
        // occurrences is added after hashing, so it never changes the id.
        return merged.map { (id, pair) -> Report(id, pair.first + mapOf("occurrences" to pair.second)) }
    }
}
