package network.handsoff.phone

import java.io.File
import java.io.IOException
import network.handsoff.phone.record.OpenTraces

/**
 * These prefixes are the same as the ones TraceScrub.carriesText and TraceWriter.line test; they
 * must stay byte-for-byte equal to the encoder's output.
 */
private const val EVENT_ROW = """{"k":"event""""
private const val SHOWN_ROW = """{"k":"shown""""

/** Where calls' traces live and how a trace is opened — the only place
 *  that knows the on-disk layout, so a trace is found and named the same
 *  way everywhere: <root>/<callId>/trace.jsonl. */
object TraceFiles {
    private val SAFE_ID = Regex("[\\w-]{1,100}")

    /** The trace file for a call, or null unless the id is 1–100 word
     *  characters or dashes, so it can never escape its folder. */
    fun fileFor(callsRoot: File, callId: String): File? {
        // The regex must match the whole id, so "../x", "a/b", "" or a 101-character id all give
        // null before any path is built.
        if (!SAFE_ID.matches(callId)) return null
        return File(File(callsRoot, callId), "trace.jsonl")
    }

    /**
     * The phone's lazy trace source, scoped to one service session:
     * given a call id, it opens that call's trace with this session's
     * [now], [afterClose] and [log]. [owner] is asked each time a trace
     * opens. Built here so the service keeps one bare lambda on one call.
     */
    fun forSession(
        callsRoot: File,
        now: () -> Double,
        owner: () -> String? = { null },
        afterClose: () -> Unit = {},
        log: (String) -> Unit = {},
    ): (String) -> TraceWriter? =
        { callId -> open(callsRoot, callId, now, owner(), afterClose, log) }

    /** Open (appending) the trace file for a call, or null when it cannot
     *  be kept. A record must never fail because its trace could not
     *  open, so every failure says so and returns null. */
    fun open(
        callsRoot: File,
        callId: String,
        now: () -> Double,
        owner: String? = null,
        afterClose: () -> Unit = {},
        log: (String) -> Unit = {},
    ): TraceWriter? {
        val file = fileFor(callsRoot, callId) ?: return null
        return try {
            val folder = file.parentFile!!
            // Checking isDirectory again after mkdirs fails covers another opener creating the
            // folder in between, so a race is not taken for failure.
            if (!folder.isDirectory && !folder.mkdirs() && !folder.isDirectory) {
                throw IOException("the folder could not be made")
            }
            // The flag marks the trace as open while its writer lives; it
            // arms before the writer opens and is dropped again if opening
            // fails.
            OpenTraces.add(callId)
            try {
                // onClosed runs on the writer's pool thread once the file
                // is flushed and shut, whatever ended the call. It drops
                // the flag, then kicks an upload only once the call's
                // record files are gone.
                val writer = TraceWriter(file, now = now, onClosed = {
                    OpenTraces.remove(callId)
                    if (!File(folder, "record.open.json").exists() &&
                        !File(folder, "call.json").exists()
                    ) {
                        // afterClose runs on the writer's pool thread; an exception here is logged
                        // and swallowed, so onClosed itself never throws.
                        try { afterClose() } catch (e: Exception) {
                            log("trace: $callId upload kick failed " +
                                "(${e.javaClass.simpleName})")
                        }
                    }
                })
                // Pinned after the writer exists, so a failing owner write never costs the trace;
                // pinOwner logs and carries on.
                pinOwner(folder, callId, owner, log)
                writer
            } catch (e: IOException) {
                // Only an IOException reaches here; the flag is dropped so a trace that never
                // opened is not reported as open, then the outer catch logs it.
                OpenTraces.remove(callId)
                throw e
            }
        } catch (e: IOException) {
            log("trace: $callId has no trace file (${e.javaClass.simpleName})")
            null
        }
    }
}

/** Records who the trace belongs to next to it, when an owner is known.
 *  A failure is only logged; the trace stays open without it. */
private fun pinOwner(folder: File, callId: String, owner: String?, log: (String) -> Unit) {
    // Null and empty both mean no owner, so no trace-owner.json is written at all.
    if (owner.isNullOrEmpty()) return
    try {
        CallManifest.writeAtomically(folder, "trace-owner.json",
            MiniJson.encode(linkedMapOf("callId" to callId, "personId" to owner)))
    } catch (e: IOException) {
        log("trace: $callId has no owner's name (${e.javaClass.simpleName})")
    }
}
