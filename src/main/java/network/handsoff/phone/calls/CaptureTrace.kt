package network.handsoff.phone.calls

/**
 * Maps a capture trace line to a (name, details) row for the failure log: buffer-shape lines
 * and peak lines are split into their fields, any other line is kept as its text.
 */
internal object CaptureTrace {
    /**
     * DOT_MATCHES_ALL lets the trailing text after the arrow run across line breaks, so a
     * multi-line tail is still filed as one capture-shape row.
     */
    private val shape = Regex("""capture post-processor buffer numBands=(\d+) numFrames=(\d+) bytes=(\d+) -> (.*)""", RegexOption.DOT_MATCHES_ALL)
    private val peak = Regex("""me\.mp4 from the processor: first 2 s peak=(\d+) of (\d+)""")

    /** The row this line files as: an event name and its details. */
    fun row(line: String): Pair<String, Map<String, String>> {
        // The shape pattern is tried first, and matchEntire needs the whole line to match, so a
        // line that only contains the pattern falls through.
        shape.matchEntire(line)?.let { m ->
            return "capture-shape" to linkedMapOf(
                "numBands" to m.groupValues[1],
                "numFrames" to m.groupValues[2],
                "bytes" to m.groupValues[3],
                "text" to m.groupValues[4]
            )
        }
        peak.matchEntire(line)?.let { m ->
            return "capture-peak" to linkedMapOf("peak" to m.groupValues[1], "of" to m.groupValues[2])
        }
        // Any line neither pattern matches fully is kept whole as its text.
        return "capture-gate" to mapOf("text" to line)
    }

}
