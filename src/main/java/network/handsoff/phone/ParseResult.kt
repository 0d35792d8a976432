package network.handsoff.phone

/** What [RingParser.parse] made of a push's data. */
sealed interface ParseResult {
    /** A valid ring. */
    data class Ring(val message: RingMessage) : ParseResult

    /** A ring push with a field that failed its check; [reason] says which. */
    data class Invalid(val reason: String) : ParseResult

    /** A push of another [type] (null when it carried none). */
    data class NotARing(val type: String?) : ParseResult
}
