package network.handsoff.phone

/** What one file received. [startSeconds] and [endSeconds] are derived
 *  from [covered] — the spans whose samples were actually written — unless
 *  [fileEndSeconds] is set, in which case the file starts at 0 when nothing
 *  was covered and ends at [fileEndSeconds].
 *  [firstSound] is the time of the first chunk with real level; null
 *  means the file is silence. [rateChanges] counts reopens of capture
 *  under a different rate. [authorized] lists the audible spans and
 *  [rejectedMs] is a diagnostic total of rejected time. */
class RecordingSummary(
    val framesWritten: Long,
    val dropped: Int,
    val refused: Int,
    val failed: Boolean,
    val sampleRate: Int,
    val covered: List<List<Double>>,
    val rateChanges: Int = 0,
    val firstSound: Double? = null,
    val authorized: List<List<Double>> = emptyList(),
    val rejectedMs: Long = 0,
    val fileEndSeconds: Double? = null,
) {
    /**
     * With nothing covered but an end set, the file is taken to start at 0; with neither, both
     * bounds are null.
     */
    val startSeconds: Double? get() = covered.firstOrNull()?.get(0) ?: fileEndSeconds?.let { 0.0 }
    // fileEndSeconds takes precedence over the LAST covered span: the file
    // must say its full length by it, not end at the last written audio.
    val endSeconds: Double? get() = fileEndSeconds ?: covered.lastOrNull()?.get(1)
}
