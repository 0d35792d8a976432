package network.handsoff.phone

/**
 * An interval in which one side's recording did not cover the call. A closed
 * gap runs [start, end); an open gap (end == null, still in progress) is
 * treated as extending to +inf.
 */
data class CallGap(val start: Double, val end: Double?, val cause: String) {
    /**
     * Touching counts as no overlap, since both comparisons are strict: a range ending exactly at
     * start, or starting exactly at end, is outside.
     */
    fun overlaps(from: Double, to: Double): Boolean = from < (end ?: Double.POSITIVE_INFINITY) && to > start
}
