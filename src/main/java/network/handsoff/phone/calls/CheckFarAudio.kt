package network.handsoff.phone.calls

import kotlinx.coroutines.delay

/**
 * Waits [remaining] ms, then ends the call if the session is still running and the far-audio
 * watcher reports that the remote side stopped sending sound ([FarAudioWatcher.expired]).
 */
internal suspend fun CallSession.checkFarAudio(remaining: Long) {
    delay(remaining)
    // done is rechecked after the wait because the session may have finished meanwhile; then
    // nothing ends.
    if (done || !farAudioWatcher.expired()) return
    finish(CallPhase.Ended(EndKind.FAR_AUDIO_GONE, "${peer.name}'s phone stopped sending sound, so the call ended.", support = false), tellSwitchboard = true)
}
