package network.handsoff.phone.record

import network.handsoff.phone.seams.CredentialSnapshot
import network.handsoff.phone.seams.DeviceCredentials

/**
 * The live credential source behind the recording seams: [replace] installs a new credential
 * set, and every [snapshot] reads whichever set is installed at call time.
 */
class CredentialsHolder(initial: DeviceCredentials) : DeviceCredentials {
    /**
     * Volatile so a set installed by replace on one thread is seen by snapshot calls on others
     * without locking.
     */
    @Volatile
    private var current: DeviceCredentials = initial

    val installed: DeviceCredentials
        get() = current

    fun replace(next: DeviceCredentials) {
        current = next
    }

    /**
     * Reads current once per call, so one snapshot never mixes two credential sets.
     */
    override fun snapshot(): CredentialSnapshot = current.snapshot()
}
