package network.handsoff.phone.calls

/**
 * The call's microphone controls: mute, hold and peer hold.
 *
 * They take effect on the attached microphone only once the call is answered, and every change is
 * refused after the call has stopped.
 */
class MicrophoneControls(private val stopped: () -> Boolean) {

    /**
     * The call's one answer, handed to the microphone whether it attaches before or after it.
     */
    val answer = MicrophoneAnswer()
    @Volatile var muted = false
        private set
    @Volatile var held = false
        private set

    @Volatile var peerHeld = false
        private set

    // False until the call is answered; mute and hold apply only after.
    @Volatile private var opened = false

    @Volatile private var microphone: PausableMicrophone? = null

    fun setMuted(value: Boolean) = latch { muted = value }
    fun setHeld(value: Boolean) = latch { held = value }
    fun setPeerHeld(value: Boolean) = latch { peerHeld = value }

    /** Marks the call answered: applies mute and hold and passes the answer on. */
    fun answered() {
        // The call is marked open before reapply, so any mute or hold set earlier takes effect at
        // the moment of answering.
        opened = true
        reapply()
        answer.answer()
    }

    /** Attaches the microphone; an answer that came earlier still reaches it. */
    fun attach(mic: PausableMicrophone) {
        microphone = mic
        reapply()
        answer.attach(mic)
    }

    fun reapply() {
        // Before the answer, both paused flags are false whatever the controls hold.
        microphone?.setPaused(muted && opened, (held || peerHeld) && opened)
    }

    /**
     * Applies a control change unless the call has stopped; returns whether it did.
     */
    private fun latch(step: () -> Unit): Boolean {
        // Once the call has stopped, the control value is left unchanged and false is returned.
        if (stopped()) return false
        step()
        reapply()
        return true
    }
}
