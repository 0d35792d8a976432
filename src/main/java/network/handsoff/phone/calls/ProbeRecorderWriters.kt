package network.handsoff.phone.calls

import network.handsoff.phone.seams.RecordingHandle
import network.handsoff.phone.seams.WriterProbe

/**
 * Delegate the writer-liveness probe to [handle], bounded by the session's
 * [CallSession.preparationBoundMs].
 */
internal fun CallSession.probeRecorderWriters(handle: RecordingHandle): WriterProbe =
    handle.probeWriters(preparationBoundMs)
