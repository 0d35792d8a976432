package network.handsoff.phone.calls

/**
 * The lines spoken when a call can't go ahead because recording isn't possible.
 */
object CaptureWords {
    /** What the caller hears when the other side's phone can't record. */
    fun callerOnCalleeFailure(name: String): String =
        "$name's phone can't record right now, so the call didn't go through."

    /** Spoken when the other side's agreement to recording couldn't be confirmed. */
    fun agreementUnconfirmed(name: String): String =
        "HON Phone couldn't confirm $name's agreement to recording, so the call can't go ahead."

    // The line for the answered side, chosen by the readiness reason.
    fun calleeLine(why: NotReady, peerName: String = ""): String = when (why) {
        // Both agreement reasons get the same line naming the peer; with the default empty
        // peerName the sentence starts with "'s phone".
        NotReady.AGREEMENT_UNKNOWN, NotReady.AGREEMENT_REFUSED -> agreementUnconfirmed(peerName)
        // Only low storage gets its own line; every other reason falls to the generic not-ready
        // line.
        NotReady.LOW_STORAGE -> CALLEE_STORAGE_FULL
        else -> CALLEE_NOT_READY
    }

    // A call that never connected gets the neutral line only while it is approved.
    fun calleeLine(u: Unready, peerName: String = "", neutralApproved: Boolean = CaptureWords.NEUTRAL_LINE_APPROVED): String = when {
        // With the neutral line not approved, a never-connected call hears the generic not-ready
        // line rather than the connection line, and its reason is ignored.
        u.notConnected && !neutralApproved -> CALLEE_NOT_READY
        u.notConnected -> CALLEE_NOT_CONNECTED
        else -> calleeLine(u.why, peerName)
    }

    /**
     * A placed call's caller hears exactly what the answered side would hear for the same reason,
     * storage line included.
     */
    fun placedCallerLine(why: NotReady, peerName: String = ""): String = calleeLine(why, peerName)

    // The caller-side sibling of calleeLine.
    fun callerLine(why: NotReady, peerName: String = ""): String = when (why) {
        // Unlike calleeLine, low storage gets no line of its own here and falls to the preflight
        // line.
        NotReady.AGREEMENT_UNKNOWN, NotReady.AGREEMENT_REFUSED -> agreementUnconfirmed(peerName)
        else -> CALLER_PREFLIGHT
    }

    const val CALLEE_NOT_CONNECTED = "The call couldn't connect, so it has ended. Please try again."

    const val CALLEE_STORAGE_FULL = "This phone is almost full, so HON Phone can't record. The call can't go ahead."

    const val CALLEE_NOT_READY = "HON Phone can't record on this phone right now, so the call can't go ahead. Please try again in a minute."

    const val CALLER_PREFLIGHT = "HON Phone can't record on this phone right now, so the call wasn't placed."

    /** Said when the far phone's sound stopped for too long during the call. */
    const val farStopped = "The other phone stopped sending sound, so the call ended."

    /** Whether the neutral not-connected line may be spoken. */
    const val NEUTRAL_LINE_APPROVED = true
}
