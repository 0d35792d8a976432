package network.handsoff.phone.calls

/**
 * What the capture has actually produced: whether buffer capture is [supported] at all, and a
 * running count of delivered buffers with the timestamps of the first and the latest.
 */
internal data class CaptureEvidence(
    val buffers: Long,
    val firstAtNanos: Long,
    val lastAtNanos: Long,
    val supported: Boolean,
    val unsupportedBuffers: Long,
    val tapFailures: Long,
    // The capture's frame count and sample rate.
    val frames: Int,
    val rate: Int,
    // Required for [advancing] to hold.
    val monotonic: Boolean
) {
    /**
     * Advancing proves movement now: capture is supported and monotonic, at least [minBuffers]
     * buffers were delivered, and the latest is at most [staleNanos] old.
     */
    fun advancing(nowNanos: Long, minBuffers: Long = MIN_BUFFERS, staleNanos: Long = STALE_NANOS): Boolean =
        supported && monotonic && buffers >= minBuffers && nowNanos - lastAtNanos <= staleNanos

    companion object {
        /**
         * The empty value, with supported false, so advancing is false for any arguments;
         * monotonic is true so that only the missing capture and the zero count are what fail it.
         */
        val NONE = CaptureEvidence(0, 0, 0, supported = false, 0, 0, 0, 0, monotonic = true)

        /** default minimum buffer count for [advancing] */
        const val MIN_BUFFERS = 5L

        /** default age, 500 ms, beyond which the latest buffer counts as stale */
        const val STALE_NANOS = 500_000_000L
    }
}
