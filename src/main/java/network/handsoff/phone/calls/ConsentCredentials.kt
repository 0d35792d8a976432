package network.handsoff.phone.calls

import network.handsoff.phone.seams.CredentialSnapshot
import network.handsoff.phone.seams.DeviceCredentials

/// Credentials fixed to a snapshot taken earlier, so a later change
/// to the device's credentials is not seen through this object.
class ConsentCredentials(
    private val captured: CredentialSnapshot,
) : DeviceCredentials {
    /**
     * Always the captured snapshot; the device is never read again here.
     */
    override fun snapshot(): CredentialSnapshot = captured
}
