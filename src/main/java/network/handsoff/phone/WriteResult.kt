package network.handsoff.phone

/** Outcome of a write. */
enum class WriteResult {
    /**
     * The write completed.
     */
    WRITTEN,

    /**
     * The target was not yet ready.
     */
    NOT_READY,

    /**
     * The write did not succeed.
     */
    FAILED,
}
