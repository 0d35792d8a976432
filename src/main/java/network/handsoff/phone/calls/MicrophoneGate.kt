package network.handsoff.phone.calls

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Serialises microphone publication and gates capture and publication mute. */
class MicrophoneGate(
    private val disableTrack: () -> Unit,
    private val publicationMute: (Boolean) -> Unit,
    private val captureAllowed: (Boolean) -> Unit = {},
    private var answered: Boolean = true,
) {
    private val publishLock = Mutex()
    private var paused = false
    private var published = false
    private var observedPublication = false

    @Synchronized
    fun setAnswered(value: Boolean) {
        answered = value
        // Unanswering always blocks capture, but answering restores it only after publication
        // while not paused.
        if (!value) captureAllowed(false) else if (published && !paused) captureAllowed(true)
    }

    @Synchronized
    fun setPaused(muted: Boolean, held: Boolean) {
        paused = muted || held
        if (paused) captureAllowed(false)
        if (paused) disableTrack()
        // Before the first publish, only a pause is forwarded; unmuting is left to afterPublish.
        if (published || paused) publicationMute(paused)
        if (!paused && published && answered) captureAllowed(true)
    }

    /** Records that the publication changed and reapplies the paused or unpaused mute state. */
    @Synchronized
    fun publicationChanged() {
        observedPublication = true
        if (paused) {
            captureAllowed(false)
            disableTrack()
            publicationMute(true)
        } else if (published) {
            publicationMute(false)
        }
    }

    /**
     * Returns true once a publication exists with its mute state reapplied,
     * false if no publication exists and creation is not allowed.
     */
    suspend fun publish(
        createDisabled: () -> Unit,
        publishDisabled: suspend () -> Boolean,
        publicationExists: () -> Boolean,
        allowCreate: () -> Boolean = { true },
    ): Boolean = publishLock.withLock {
        if (publicationExists()) {
            synchronized(this) {
                // An existing publication not yet recorded as published goes through afterPublish
                // so capture is allowed.
                if (published) publicationMute(paused) else afterPublish()
            }
            return true
        }
        if (!allowCreate()) return false
        createDisabled() // Track exists but capture stays suppressed until afterPublish.
        // Clears published and observedPublication so a publicationChanged from this attempt is
        // the only thing that can mark it observed.
        beforePublish()
        if (!publishDisabled()) {
            // A false result from publishDisabled still counts as success when a publication
            // change was seen during this attempt and a publication now exists.
            val observed = synchronized(this) { observedPublication }
            if (!observed || !publicationExists()) error("microphone publication failed")
        }
        afterPublish()
        return true
    }

    @Synchronized
    private fun beforePublish() {
        published = false
        observedPublication = false
        captureAllowed(false)
        disableTrack()
    }

    @Synchronized
    private fun afterPublish() {
        // Mutes before setting published so the publication never goes live unmuted while paused
        // is being checked.
        publicationMute(true)
        published = true
        if (!paused) publicationMute(false)
        // Capture resumes only when not paused and answered, the same rule setAnswered and
        // setPaused apply.
        captureAllowed(!paused && answered)
    }
}
