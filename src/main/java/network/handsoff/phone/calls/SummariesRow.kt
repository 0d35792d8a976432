package network.handsoff.phone.calls

// The summaries row of the home screen: present only once there is something
// to show.
internal data class SummariesRow(
    val unread: Int,
    val total: Int,
    val notificationsOff: Boolean,
) {
    // "3 new", or "All read".
    val detail: String get() = if (unread == 0) "All read" else "$unread new"

    // Why summaries are not being delivered; null when notifications are not off.
    val offLine: String?
        get() = if (notificationsOff) "Notifications are off for HON Phone, so summaries wait here." else null

    internal companion object {
        // No summaries yet means no row. Notifications count as off only when
        // known to be denied; null (undecided) does not.
        fun of(
            rows: List<EditionRow>,
            notificationsAllowed: Boolean?,
        ): SummariesRow? {
            // Returning null rather than an empty row keeps the row hidden until the first
            // summary.
            if (rows.isEmpty()) return null
            return SummariesRow(
                unread = rows.count { !it.read },
                total = rows.size,
                notificationsOff = notificationsAllowed == false,
            )
        }
    }
}
