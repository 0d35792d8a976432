package network.handsoff.phone.record

import kotlin.math.max
import kotlin.math.min

/** Splits an upload into fixed-size pieces and finds those not held yet. */
object PiecePlan {

    /** The [piece]-byte spans over `[0, size)` that no held `[start, end]`
     * pair covers. The piece is clamped to between 1 byte and 40 MiB. */
    fun missing(size: Long, piece: Int, held: List<List<Long>>): List<LongRange> {
        // UploadLimits.MAX_CHUNK is 40 × 1024 × 1024; a piece of 0 or less becomes 1 byte.
        val step = min(max(piece, 1), UploadLimits.MAX_CHUNK).toLong()
        val out = ArrayList<LongRange>()
        var cursor = 0L
        while (cursor < size) {
            // The last span is cut short at `size`: for size 10 and piece 4 the spans are 0..3,
            // 4..7 and 8..9.
            val until = min(size, cursor + step)
            // A span is treated as held only if a single `[start, end]` pair covers it whole;
            // partial overlaps from several pairs do not count.
            if (held.none { it.size == 2 && it[0] <= cursor && until <= it[1] })
                out.add(cursor until until)
            cursor = until
        }
        return out
    }

    /** The `Content-Range` value of one piece. */
    fun contentRange(from: Long, until: Long, size: Long): String =
        "bytes $from-${until - 1}/$size"
}
