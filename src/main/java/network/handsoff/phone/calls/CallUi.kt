package network.handsoff.phone.calls

/**
 * What the call screen shows.
 */
data class CallUi(
    val phase: CallPhase,
    val muted: Boolean = false,
    val speaker: Boolean = false,
    val held: Boolean = false,
    val resumeAsking: Boolean = false,
    val recording: RecordingScreen = RecordingScreen.HIDDEN,
    val mediaUp: Boolean = false,
    val controlLost: Boolean = false,
    val mayBeWriting: Boolean = false,
    val troubled: Boolean = false,
    val connecting: String? = null,
    val farConsent: PeerConsent? = null,
    /** the person on the far end, null while unknown */
    val peer: Person? = null,
)
