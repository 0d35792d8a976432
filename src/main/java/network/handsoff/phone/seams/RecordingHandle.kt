/*
 * Defines the contract for one live recording: callers feed call observations, open the
 * conversation, register far-side consent and stop or end it, while the two PCM taps expose each
 * side's audio. Most members have defaults that report success or do nothing. An implementation
 * must supply only observe, end, both taps, the two-argument farConsent and stopTappedHere,
 * micPaused, both listener setters and stopped.
 */
package network.handsoff.phone.seams

interface RecordingHandle {
    fun observe(observation: CallObservation)
    fun end(reason: EndReason)
    val me: PcmTap
    val them: PcmTap
    /**
     * Default always succeeds, so the four-argument overload then depends only on the consent
     * result.
     */
    fun openConversation(atElapsedMs: Long, answeredAtElapsedMs: Long): Boolean = true
    /** Opens the conversation, then records the far side's consent only when both parties agreed. */
    fun openConversation(atElapsedMs: Long, answeredAtElapsedMs: Long, farAtEpochMs: Long, far: RecordingConsent?): Boolean =
        openConversation(atElapsedMs, answeredAtElapsedMs) &&
            (far?.takeIf { it.bothAgreed }?.let { farConsent(agreed = true, atEpochMs = farAtEpochMs, evidence = it) } ?: true)
    fun prepareOpening(atElapsedMs: Long, answeredAtElapsedMs: Long, farAtEpochMs: Long, far: RecordingConsent?): Boolean = true
    fun farConsent(agreed: Boolean, atEpochMs: Long): Boolean
    /**
     * Default discards the evidence and forwards just the flag and time.
     */
    fun farConsent(agreed: Boolean, atEpochMs: Long, evidence: RecordingConsent): Boolean =
        farConsent(agreed, atEpochMs)
    fun probeWriters(timeoutMs: Long): WriterProbe = WriterProbe(me = true, them = true)
    fun stopTappedHere(atEpochMs: Long, atElapsedMs: Long)
    fun stopTappedHere(atEpochMs: Long, atElapsedMs: Long, placement: StopPlacement) =
        stopTappedHere(atEpochMs, atElapsedMs)
    fun conversationOpenedAtSeconds(): Double? = null
    fun adoptStartupTaps(): Boolean = true
    fun bindCall(callId: String): Boolean = true
    fun retentionReserved(): Boolean = true
    fun startupReleased(): Boolean = true
    fun hold(held: Boolean, cause: String) {}
    fun startupLoss(buffers: Int) {}
    fun farAudioAvailable(available: Boolean) {}
    fun micPaused(paused: Boolean)
    /**
     * Applies mute before hold; this default ignores atSeconds.
     */
    fun startupControl(muted: Boolean, held: Boolean, atSeconds: Double, cause: String = "hold") {
        micPaused(muted); hold(held, cause)
    }
    fun onHealth(listener: HealthListener?)
    fun onStopState(listener: StopListener?)
    fun keepOwnFromAnswer(): Boolean = false
    fun stopped(): Boolean
}
