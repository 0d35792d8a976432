package network.handsoff.phone.calls

/**
 * What the call screen shows.
 */
data class CallUi(
    val phase: CallPhase = CallPhase.Idle,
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
    val contact: HandsOffContact = HandsOffContact("", ""),
    /** Why joining the media room failed, null once it is joined. */
    val roomError: String? = null,
    /** The switchboard no longer knows the call. */
    val ended: Boolean = false,
)
