package network.handsoff.phone

/** A file's size and SHA-256 digest. */
data class FileFacts(
    val size: Long,
    val sha256: String,
)
