package network.handsoff.phone.calls

/** The phase the in-call UI shows. [text] is the status line. */
sealed interface CallPhase {
    val text: String

    /**
     * Each phase holds its own status text, so screens render text without switching on the
     * variant.
     */
    data class Incoming(override val text: String) : CallPhase

    /** Before the call has a phase of its own. */
    data object Idle : CallPhase {
        override val text: String get() = ""
    }

    data class Dialing(override val text: String) : CallPhase
    data class Ringing(override val text: String) : CallPhase

    data class Calling(override val text: String) : CallPhase

    data class Connecting(override val text: String) : CallPhase
    /**
     * Only Live carries hold state; it defaults to NONE so a plain connected call needs no hold
     * argument.
     */
    data class Live(
        override val text: String,
        val confirmed: Boolean,
        val hold: HoldScreen = HoldScreen.NONE,
    ) : CallPhase

    /** Terminal. [kind] tells how the call ended. */
    data class Ended(
        val kind: EndKind,
        override val text: String,
        val support: Boolean,
    ) : CallPhase
}
