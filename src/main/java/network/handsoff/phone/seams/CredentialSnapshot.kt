package network.handsoff.phone.seams

/** Credential inputs the recorder reads, snapshotted together on one read. */
data class CredentialSnapshot(
    val baseUrl: String,
    val authorization: String?,
    val personId: String?,
)
