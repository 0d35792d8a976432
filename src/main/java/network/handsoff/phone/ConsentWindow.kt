package network.handsoff.phone

/** The live consent window: which call-relative span may be written, set by prompts and revocations. */
data class ConsentWindow(val from: Double, val until: Double?) {
    /** Chunks are whole-or-nothing: a straddling chunk is consumed, never split. */
    fun admits(c: PcmChunk): Boolean =
        c.t >= from - 1e-9 && (until == null || c.t + c.duration <= until + 1e-9)

    companion object {
        val WHOLE_CALL = ConsentWindow(0.0, null) // authorizes from t=0
        // An infinite start admits no chunk at all, whatever the until bound.
        val NOT_YET = ConsentWindow(Double.POSITIVE_INFINITY, null) // nothing is admitted yet
    }
}
