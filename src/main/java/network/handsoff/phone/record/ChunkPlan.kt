package network.handsoff.phone.record

import kotlin.math.min

/**
 * One chunk of one file's upload, planned from the server's durable offset.
 */
public sealed class ChunkPlan {

    /** Nothing left to send: ask the server for its verdict. */
    public object AskVerdict : network.handsoff.phone.record.ChunkPlan()

    /** Send bytes [start, end); [last] when end reaches the file size. */
    public data class Send(public val start: kotlin.Long, public val end: kotlin.Long, public val last: kotlin.Boolean) : network.handsoff.phone.record.ChunkPlan() {
        /**
         * The range end is inclusive: Send(0, 10, …) over 25 bytes gives "bytes 0-9/25".
         */
        public fun contentRange(size: kotlin.Long): kotlin.String = "bytes $start-${end - 1}/$size"
    }

    public companion object {
        /** The Content-Range value that asks the server for its offset. */
        public fun query(size: kotlin.Long): kotlin.String = "bytes */$size"
        public fun next(size: kotlin.Long, serverOffset: kotlin.Long, chunk: kotlin.Int): network.handsoff.phone.record.ChunkPlan {
            // A negative offset from the server is read as zero.
            val offset = serverOffset.coerceAtLeast(0L)
            // The server already holds every byte: another send would be an empty range.
            if (offset >= size) return network.handsoff.phone.record.ChunkPlan.AskVerdict
            // Chunk is clamped to 1..41943040 bytes; with size 100, offset 90 and chunk 50, end is
            // 100 and last is true.
            val end = min(size, offset + chunk.coerceIn(1, 41943040))
            return network.handsoff.phone.record.ChunkPlan.Send(offset, end, end == size)
        }
    }
}
