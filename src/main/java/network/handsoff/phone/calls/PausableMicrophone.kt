package network.handsoff.phone.calls

/**
 * An [AnswerTarget] whose microphone can be paused, so a held or muted call stops sending its
 * microphone.
 */
interface PausableMicrophone : AnswerTarget {
    /** Set the mute/hold state. */
    fun setPaused(muted: Boolean, held: Boolean)

    /** Announce that the call has been put on hold or taken off it; [epoch] identifies the change. */
    fun announceHold(held: Boolean, epoch: String)
}
