package network.handsoff.phone

import java.io.File
import java.time.Instant

/**
 * Phone-local diagnostic trace. Once the file grows past [MAX_BYTES] it is cut back to the
 * last [KEEP_LINES] lines.
 */
class EventLog(
    private val file: File,
    private val wall: () -> Long,
) {
    /**
     * Appending and trimming must not interleave, or a trim could drop a line another thread just
     * wrote.
     */
    @Synchronized
    fun line(text: String) {
        file.appendText("${Instant.ofEpochMilli(wall())} $text\n")
        // Trimming rewrites the whole file, so it runs only after 64 KiB is passed, not on every
        // line.
        if (file.length() > MAX_BYTES) {
            file.writeText(
                file
                    .readLines()
                    .takeLast(KEEP_LINES)
                    .joinToString("\n", postfix = "\n"),
            )
        }
    }

    /** The last [n] lines, or none if nothing was written yet. */
    @Synchronized
    fun tail(n: Int): List<String> = if (file.exists()) file.readLines().takeLast(n) else emptyList()

    private companion object {
        // 64 KiB, checked after each append.
        const val MAX_BYTES = 64 * 1024L
        const val KEEP_LINES = 300
    }
}
