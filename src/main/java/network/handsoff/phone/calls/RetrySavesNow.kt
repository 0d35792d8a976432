package network.handsoff.phone.calls

/**
 * Run the session's [CallSession.retrySaves] hook and return its result.
 */
internal fun CallSession.retrySavesNow(): Boolean =
    retrySaves()
