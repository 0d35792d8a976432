package network.handsoff.phone.calls

import network.handsoff.phone.seams.CredentialSnapshot
import network.handsoff.phone.seams.DeviceCredentials

/// Credentials for sending cutoffs, fixed to a snapshot taken
/// earlier rather than read from the live device.
class CutoffsCredentials(
    private val captured: CredentialSnapshot,
) : DeviceCredentials {
    /**
     * Always the captured snapshot, so cutoffs use the credentials held when this was built.
     */
    override fun snapshot(): CredentialSnapshot = captured
}
