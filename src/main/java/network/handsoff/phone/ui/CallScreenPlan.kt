package network.handsoff.phone.ui

/**
 * Pure description of which elements and actions the in-call screen shows for a given
 * display snapshot.
 */
data class CallScreenPlan(
    /** Incoming-answer row: answer / decline. */
    val answerDecline: Boolean,
    val controls: Boolean,
    val end: Boolean,
    val lights: Boolean,
    val done: Boolean,
    val endedSupport: Boolean,
    /** Recording line, or null when there is none. */
    val recordingLine: String?,
    val reviewTerms: Boolean,
    val stop: Boolean,
    /**
     * Whether recording is supported at all, independent of whether [stop] is shown.
     */
    val recordingSupport: Boolean,
    /** Finished-call return affordance. */
    val returnHome: Boolean = false,
    /** Informational line under a finished result, never a control. */
    val statusLine: String? = null,
    /** Return affordance while the call is still open. */
    val homeControl: Boolean = false,
    /** Resume affordance: reconnect the same call. */
    val resume: Boolean = false,
    /** Whether [resume] may be requested. */
    val resumeEnabled: Boolean = true,
)
