package network.handsoff.phone.calls

import network.handsoff.phone.seams.RecordingHandle

/**
 * Retention-reservation check delegated to [handle].
 */
internal fun checkRetentionReserved(handle: RecordingHandle): Boolean =
    handle.retentionReserved()
