package network.handsoff.phone.seams

/**
 * Recorder lifecycle: begin at call-active, stop at hangup.
 *
 * The [BeginState] overload starts the recording with the mic pause and hold already applied.
 */
interface CallRecorder {
    /**
     * Applies the mic pause before the hold, both after the plain begin succeeds.
     */
    fun begin(
        /** The call's clock, captured together — see [CallClock]. */
        clock: CallClock,
        /** Consent the recording is made under. */
        consent: RecordingConsent,
        state: BeginState,
    ): RecordingHandle? = begin(clock, consent)?.apply {
        micPaused(state.micPaused)
        state.holdCause?.let { hold(true, it) }
    }
    fun begin(
        clock: CallClock,
        consent: RecordingConsent,
    ): RecordingHandle?

    /** Whether there is storage room to record; true unless a recorder says otherwise. */
    fun storageRoom(): Boolean = true

    /**
     * Used when the call ends with no recording; the epoch and elapsed instants describe the same
     * moment.
     */
    fun stopWithoutRecording(
        clock: CallClock,
        peerId: String,
        atEpochMs: Long,
        atElapsedMs: Long,
        observation: CallObservation? = null,
        listener: StopListener,
    )

    // The placement is not used by default; the call goes to the overload without it.
    fun stopWithoutRecording(
        clock: CallClock,
        peerId: String,
        atEpochMs: Long,
        atElapsedMs: Long,
        observation: CallObservation?,
        placement: StopPlacement,
        listener: StopListener,
    ) = stopWithoutRecording(clock, peerId, atEpochMs, atElapsedMs, observation, listener)

    /**
     * Takes no arguments, so it works from what the recorder itself kept.
     */
    fun recoverInterrupted()

    companion object {
        /** Records nothing: no recording begins, and a stop without one is dropped. */
        val Noop: CallRecorder = object : CallRecorder {
            override fun begin(clock: CallClock, consent: RecordingConsent): RecordingHandle? = null
            override fun stopWithoutRecording(
                clock: CallClock, peerId: String, atEpochMs: Long, atElapsedMs: Long,
                observation: CallObservation?, listener: StopListener,
            ) {}
            override fun recoverInterrupted() {}
        }
    }
}
