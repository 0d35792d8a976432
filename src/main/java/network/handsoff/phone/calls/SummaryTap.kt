package network.handsoff.phone.calls

// The tap that opens a summary carries the call it describes.
object SummaryTap {
    internal const val EXTRA = "network.handsoff.phone.OPEN_SUMMARY"

    /**
     * Bounding length and alphabet keeps an outside identifier from carrying arbitrary text into
     * the app.
     */
    private val CALL_ID = "[A-Za-z0-9_-]{1,64}".toRegex()

    // Letters, digits, '_' and '-', 1 to 64 characters.
    fun validCallId(id: String?): Boolean = id != null && CALL_ID.matches(id)

    // A valid local identifier wins; otherwise the pushed one is used only
    // when the push is a summary.
    fun callId(localCallId: String?, fcmType: String?, fcmCallId: String?): String? {
        if (validCallId(localCallId)) return localCallId
        // A pushed identifier from any other type of push is ignored even if it looks valid.
        return if (fcmType == TYPE && validCallId(fcmCallId)) fcmCallId else null
    }

    const val CALL_KEY = "call_id"

    const val TYPE_KEY = "type"

    const val TYPE = "summary"
}
