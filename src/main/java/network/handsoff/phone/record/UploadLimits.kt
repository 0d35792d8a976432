package network.handsoff.phone.record

/** Upper bound for one upload chunk, in bytes (40 MiB). */
internal object UploadLimits {
    /**
     * Const, so the value is inlined at compile time wherever it is used.
     */
    const val MAX_CHUNK = 40 * 1024 * 1024
}
