package network.handsoff.phone

import network.handsoff.phone.core.LevelSample
import kotlin.math.max

/**
 * Watches whether speech is heard in each direction after a resume.
 * [begin], [farReport], [tick], and the two accessors are synchronized
 * because they may be called from different threads.
 */
class ResumeWatch {
    private var active = false
    var resumedAt = 0.0
        @Synchronized get
        private set
    private var farSpeechAt: Double? = null
    private var nearSpeechAt: Double? = null
    private var farMuted = false
    private var nearHeard = false
    private var farHeard = false
    private var failed = false
    var failedDirection: String? = null
        @Synchronized get
        private set

    @Synchronized
    fun begin(now: Double) {
        active = true
        resumedAt = now
        farSpeechAt = null
        nearSpeechAt = null
        farMuted = false
        nearHeard = false
        farHeard = false
        failed = false
        failedDirection = null
    }

    /** Records the far side's current mute state and, while not muted,
     *  the first report whose mic level reaches [voiceDb]. */
    @Synchronized
    fun farReport(
        at: Double,
        muted: Boolean,
        mic: List<LevelSample>,
        voiceDb: Float,
    ) {
        if (!active) return
        farMuted = muted  // reflects the CURRENT report
        // Only the first qualifying unmuted report is kept; later loud reports do not move the
        // timer start.
        if (!muted && farSpeechAt == null && mic.any { it.db >= voiceDb }) {
            farSpeechAt = at
        }
    }

    /** Periodic check. RECOVERED once every unmuted direction with speech
     *  has been heard; FAILED once a direction has gone SPEECH_SECONDS
     *  without being heard (reported once until it clears); CLEARED when a
     *  previous failure no longer holds. */
    @Synchronized
    fun tick(
        now: Double,
        micVoiceAt: Double?,
        nearMuted: Boolean,
        theyGreen: Boolean,
        youGreen: Boolean,
        settleUntil: Double? = null,
    ): Verdict {
        if (!active) return Verdict.NONE
        if (!nearMuted && nearSpeechAt == null) {
            // Mic voice from before the resume does not count, and the time recorded is this
            // tick's time, not the voice time.
            if (micVoiceAt != null && micVoiceAt >= resumedAt) nearSpeechAt = now
        }
        if (!nearMuted && theyGreen && nearSpeechAt != null) nearHeard = true
        if (!farMuted && youGreen && farSpeechAt != null) farHeard = true
        val nearPending = !nearMuted && nearSpeechAt != null && !nearHeard
        val farPending = !farMuted && farSpeechAt != null && !farHeard
        // Recovery needs at least one direction with speech; with no speech yet, the watch stays
        // active and nothing times out.
        if (!nearPending && !farPending && (nearSpeechAt != null || farSpeechAt != null)) {
            active = false
            nearSpeechAt = null
            farSpeechAt = null
            failed = false
            failedDirection = null
            return Verdict.RECOVERED
        }
        val timerStart = settleUntil ?: resumedAt
        // The timer starts at the later of when speech was noted and the settle end, so a
        // direction cannot fail before settling ends.
        val nearTimedOut = nearPending && now - max(nearSpeechAt ?: now, timerStart) >= SPEECH_SECONDS
        val farTimedOut = farPending && now - max(farSpeechAt ?: now, timerStart) >= SPEECH_SECONDS
        if (nearTimedOut || farTimedOut) {
            // A standing failure is reported only once; later ticks return NONE until it clears or
            // recovers.
            if (failed) return Verdict.NONE
            failed = true
            failedDirection = when {
                nearTimedOut && farTimedOut -> "both"
                nearTimedOut -> "theyHearYou"
                else -> "youHearThem"
            }
            return Verdict.FAILED
        }
        // CLEARED is returned once, when a prior failure no longer holds and recovery has not yet
        // happened.
        val cleared = failed
        failed = false
        failedDirection = null
        return if (cleared) Verdict.CLEARED else Verdict.NONE
    }

    companion object {
        // Seconds a direction may stay unheard before the resume is failed.
        const val SPEECH_SECONDS = 8.0
        const val REASON = "no-fresh-direction-evidence"

        fun failedLine(direction: String) =
            "call-resume-failed reason=$REASON direction=$direction"
    }

    enum class Verdict { NONE, RECOVERED, FAILED, CLEARED }
}
