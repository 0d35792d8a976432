package network.handsoff.phone.calls

import kotlinx.coroutines.delay

/** Timer that clears the hold-release latch once [at] (ms) is reached, then refreshes the recording screen. */
internal suspend fun CallSession.releaseHold(at: Long) {
    delay(maxOf(0L, at - clock.elapsedMs()))
    // Clears only if the latch still carries this deadline, so a newer latch survives.
    synchronized(this) { if (holdRelease?.first == at) holdRelease = null }
    refreshRecordingScreen()
}
