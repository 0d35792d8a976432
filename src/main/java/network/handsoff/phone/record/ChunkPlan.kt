package network.handsoff.phone.record

import kotlin.math.min

/**
 * One chunk of one file's upload, planned from the server's durable offset.
 */
sealed class ChunkPlan {

    /** Nothing left to send: ask the server for its verdict. */
    object AskVerdict : ChunkPlan()

    /** Send bytes [start, end); [last] when end reaches the file size. */
    data class Send(val start: Long, val end: Long, val last: Boolean) : ChunkPlan() {
        /**
         * The range end is inclusive: Send(0, 10, …) over 25 bytes gives "bytes 0-9/25".
         */
        fun contentRange(size: Long): String = "bytes $start-${end - 1}/$size"
    }

    companion object {
        /** The Content-Range value that asks the server for its offset. */
        fun query(size: Long): String = "bytes */$size"
        fun next(size: Long, serverOffset: Long, chunk: Int): ChunkPlan {
            // A negative offset from the server is read as zero.
            val offset = serverOffset.coerceAtLeast(0L)
            // The server already holds every byte: another send would be an empty range.
            if (offset >= size) return AskVerdict
            // Chunk is clamped to 1..UploadLimits.MAX_CHUNK bytes; with size 100, offset 90 and chunk
            // 50, end is 100 and last is true.
            val end = min(size, offset + chunk.coerceIn(1, UploadLimits.MAX_CHUNK))
            return Send(offset, end, end == size)
        }
    }
}
