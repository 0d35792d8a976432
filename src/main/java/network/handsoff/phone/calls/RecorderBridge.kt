/*
 * Wraps a CallRecorder so that each handle it begins also holds a claim on AudioTaps, installed on
 * the handle's me and them channels and released when the handle is stopped or ended. begin takes
 * that claim before the recording starts, unless the clock's keepAtAnswer defers it until
 * adoptStartupTaps is called. It then applies the BeginState's mic pause and hold cause to the new
 * handle. If applying that state or installing the taps fails, the handle is ended with FAILED.
 * Storage, recovery and stop-without-recording calls go straight to the wrapped recorder.
 */
package network.handsoff.phone.calls

import network.handsoff.phone.seams.BeginState
import network.handsoff.phone.seams.CallClock
import network.handsoff.phone.seams.CallObservation
import network.handsoff.phone.seams.CallRecorder
import network.handsoff.phone.seams.EndReason
import network.handsoff.phone.seams.RecordingConsent
import network.handsoff.phone.seams.RecordingHandle
import network.handsoff.phone.seams.StopListener
import network.handsoff.phone.seams.StopPlacement

/**
 * Adapter from the public recorder interface to the active implementation.
 */
class RecorderBridge(private val recorder: CallRecorder) : CallRecorder {
    override fun begin(clock: CallClock, consent: RecordingConsent) = begin(clock, consent, BeginState())

    override fun begin(clock: CallClock, consent: RecordingConsent, state: BeginState): RecordingHandle? {
        // Audio taps are claimed up front unless they are kept until the call is answered.
        val startupClaim = if (clock.keepAtAnswer) null else AudioTaps.claim()
        // A null from the wrapped recorder is passed on, so the caller gets no handle.
        val handle = recorder.begin(clock, consent) ?: return null
        try {
            handle.micPaused(state.micPaused)
            state.holdCause?.let { handle.hold(true, it) }
        } catch (error: Throwable) {
            // The end is wrapped in runCatching so that the caller sees the original error from
            // micPaused or hold, not one raised while ending.
            runCatching { handle.end(EndReason.FAILED) }
            throw error
        }
        // When the taps cannot be installed, begin returns null, so a caller never receives a
        // handle whose startup taps are missing.
        if (startupClaim != null && !AudioTaps.install(startupClaim, handle.me, handle.them)) {
            runCatching { handle.end(EndReason.FAILED) }
            return null
        }
        // Delegation forwards every call to the wrapped handle except tap adoption and the three
        // stopping calls, which first detach the taps.
        return object : RecordingHandle by handle {
            @Volatile
            private var detached = false
            /**
             * Starts with the claim taken at begin; it stays null until adoptStartupTaps succeeds
             * when keepAtAnswer deferred the claim.
             */
            private var installedGeneration = startupClaim

            @Synchronized
            override fun adoptStartupTaps(): Boolean {
                // After a stop or end, adoption is refused so that no new taps are installed on a
                // finished handle. Repeat calls return true once taps are in place.
                if (detached) return false
                if (installedGeneration != null) return true
                val generation = AudioTaps.claim()
                // On failure the field stays null, so a later call claims and tries again.
                if (!AudioTaps.install(generation, handle.me, handle.them)) return false
                installedGeneration = generation
                return true
            }

            @Synchronized
            private fun detach() {
                detached = true
                installedGeneration?.let(AudioTaps::release)
            }
            override fun stopTappedHere(atEpochMs: Long, atElapsedMs: Long) {
                // The taps are released before the wrapped handle is told to stop.
                detach()
                handle.stopTappedHere(atEpochMs, atElapsedMs)
            }
            override fun stopTappedHere(atEpochMs: Long, atElapsedMs: Long, placement: StopPlacement) {
                detach()
                handle.stopTappedHere(atEpochMs, atElapsedMs, placement)
            }
            override fun end(reason: EndReason) {
                detach()
                handle.end(reason)
            }
        }
    }
    override fun storageRoom() = recorder.storageRoom()
    override fun recoverInterrupted() = recorder.recoverInterrupted()
    override fun stopWithoutRecording(clock: CallClock, peerId: String, atEpochMs: Long, atElapsedMs: Long, observation: CallObservation?, listener: StopListener) = recorder.stopWithoutRecording(clock, peerId, atEpochMs, atElapsedMs, observation, listener)
    override fun stopWithoutRecording(clock: CallClock, peerId: String, atEpochMs: Long, atElapsedMs: Long, observation: CallObservation?, placement: StopPlacement, listener: StopListener) = recorder.stopWithoutRecording(clock, peerId, atEpochMs, atElapsedMs, observation, placement, listener)
}
