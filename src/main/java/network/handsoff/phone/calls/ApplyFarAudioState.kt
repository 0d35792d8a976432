package network.handsoff.phone.calls

/**
 * Records the observed far-direction audio state, tells the recording handle whether far audio
 * is available and, while the far audio is watched, updates the watcher and reschedules its
 * check. No-op once the session is done.
 */
internal fun CallSession.applyFarAudioState(present: Boolean, audio: Boolean, reconnecting: Boolean, alwaysPublished: Boolean) {
    // Once the session is done, the stored state and the handle stay as they were.
    if (done) return
    farAudioState = CallSession.FarAudioState(present, audio, reconnecting, alwaysPublished)
    // Far audio counts as available only when present, with audio on and not reconnecting.
    handle?.farAudioAvailable(present && audio && !reconnecting)
    if (farAudioWatching) {
        // During hold, audio is reported as on, so the watcher does not treat silence on hold as
        // lost audio.
        farAudioWatcher.update(present, audio || inHold, reconnecting, alwaysPublished)
        scheduleFarAudioCheck()
    }
}
