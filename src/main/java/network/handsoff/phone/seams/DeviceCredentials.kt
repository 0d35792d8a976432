package network.handsoff.phone.seams

interface DeviceCredentials {
    /** One read: [baseUrl] with [authorization] and [personId] from the same read. */
    fun snapshot(): CredentialSnapshot

    // Each returns its field from a fresh snapshot; a caller wanting all three should call
    // [snapshot] once.
    val baseUrl: String get() = snapshot().baseUrl
    /**
     * Each accessor takes its own snapshot, so two calls can mix values from different reads.
     */
    fun personId(): String? = snapshot().personId
    fun authorization(): String? = snapshot().authorization
}
