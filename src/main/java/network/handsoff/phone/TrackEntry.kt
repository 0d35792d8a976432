package network.handsoff.phone

/**
 * Metadata for one recorded track: its file, owner and stream, its time span,
 * the covered intervals, write counters, size and SHA-256 digest.
 */
data class TrackEntry(
    val file: String,
    val personId: String,
    val stream: String,
    val sampleRate: Double,
    val startSeconds: Double,
    val endSeconds: Double,
    val covered: List<List<Double>>,
    val framesWritten: Long,
    val droppedBuffers: Int,
    val size: Long,
    val sha256: String,
    val rejectedMs: Long? = null,
    val fileStartSeconds: Double? = null,
    val answeredAt: Double? = null,
)
