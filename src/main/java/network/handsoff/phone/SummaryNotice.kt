package network.handsoff.phone

/** A summary alert parsed from a flat string data map: @type == "summary" plus a
 *  @call_id that is used as the notification *tag*. */
data class SummaryNotice(
    val callId: String,
    val title: String,
    val body: String,
) {
    /** notification tag: the @call_id */
    val notificationTag: String get() = callId

    /** notification id within the tag; always 0, so the tag alone keys the notification */
    val notificationId: Int get() = 0

    companion object {
        /**
         * Returns null on any invalid input rather than throwing, so a malformed message is just
         * dropped.
         */
        fun from(data: Map<String, String>, title: String?, body: String?): SummaryNotice? {
            // A missing type counts as not a summary.
            if (data["type"] != "summary") return null
            val callId = data["call_id"] ?: return null
            // the call_id becomes a notification tag, so reject empty, over-long ids and
            // ids containing whitespace or control characters
            if (callId.isEmpty() || callId.length > RingParser.MAX_CALL_ID || callId.any { it.isWhitespace() || it.isISOControl() }) return null
            // Title and body must both be present and non-blank; one blank field rejects the whole
            // notice.
            val t = title?.takeIf { it.isNotBlank() } ?: return null
            val b = body?.takeIf { it.isNotBlank() } ?: return null
            return SummaryNotice(callId, t, b)
        }
    }
}
