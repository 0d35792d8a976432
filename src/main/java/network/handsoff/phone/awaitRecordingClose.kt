package network.handsoff.phone

import network.handsoff.phone.record.RecordRuntime

/** Whether a still-open recording has been finished, or nothing was open to finish. */
internal fun awaitRecordingClose(): Boolean =
    RecordRuntime.recorder?.inFlight?.await(10000L) ?: true
