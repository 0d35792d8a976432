/*
 * Lists the states of a call's recording notice. Each state maps to a fixed line of text, or to
 * none for HIDDEN, and to flags that choose which controls appear and whether the notice stays
 * after the call. For example, FAILED offers Stop and support and outlives the call. NEEDS_CONSENT
 * offers only the terms.
 */
package network.handsoff.phone.calls

/** What the recording notice shows for a call, and which controls it offers. */
enum class RecordingScreen {
    HIDDEN,
    NEEDS_CONSENT,
    STOPPED_BY_YOU,
    RECORDING,
    FAILED,
    ENDED_BY_CONSENT,
    STOPPED_UNSAVED,
    STOP_NOT_KEPT,
    YOUR_VOICE_ONLY,
    OTHER_VOICE_ONLY,
    NOT_RECORDING,
    ENDED_WITH_CALL,
    AGREEMENTS_UNCONFIRMED,
    LOW_STORAGE;

    val line: String?
        get() = when (this) {
            // HIDDEN is the only state without text, so a null line means no notice is shown.
            HIDDEN -> null
            NEEDS_CONSENT -> "Not recording this call. Recording starts only after you agree."
            STOPPED_BY_YOU -> "Recording stopped. Nothing more is kept from this call."
            STOPPED_UNSAVED -> "Recording stopped. This phone could not save your Stop yet and keeps trying."
            STOP_NOT_KEPT -> "Recording stopped. This phone could not save your Stop."
            ENDED_BY_CONSENT -> "Recording stopped because an agreement ended or could not be confirmed. Nothing more is kept from this call."
            LOW_STORAGE -> "Not recording this call. Your phone is almost full."
            YOUR_VOICE_ONLY -> "Recording only your voice until the other person agrees."
            OTHER_VOICE_ONLY -> "Recording only the other person's voice."
            RECORDING -> "Recording both voices"
            NOT_RECORDING -> "Not recording."
            ENDED_WITH_CALL -> "Recording ended with the call."
            FAILED -> "Recording failed. Audio may be missing or not saved at all."
            AGREEMENTS_UNCONFIRMED ->
                "Not recording. Agreements cannot be confirmed right now."
        }

    val offersTerms: Boolean
        get() = this == NEEDS_CONSENT

    /**
     * Stop is offered while capture may still be running, and also on FAILED and
     * AGREEMENTS_UNCONFIRMED. Every other state offers no Stop.
     */
    val offersStop: Boolean
        get() = this == YOUR_VOICE_ONLY || this == OTHER_VOICE_ONLY || this == RECORDING || this == FAILED ||
                this == AGREEMENTS_UNCONFIRMED

    /**
     * Support is offered only where audio or the user's Stop may not have been saved.
     */
    val offersSupport: Boolean
        get() = this == FAILED || this == STOPPED_UNSAVED || this == STOP_NOT_KEPT

    /**
     * These four states describe how a recording finished or failed, so they stay visible after
     * the call ends.
     */
    val outlivesTheCall: Boolean
        get() = this == ENDED_WITH_CALL
            || this == FAILED
            || this == STOPPED_UNSAVED
            || this == STOP_NOT_KEPT

    /** Only a Stop that is still waiting to be saved holds the home screen. */
    val holdsHome: Boolean
        get() = this == STOPPED_UNSAVED
}
