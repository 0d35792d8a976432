package network.handsoff.phone.calls

/** What HON Phone says when notifications are unavailable. */
object AlertWords {
    /**
     * Shown in the app instead of a notification when notifications are off.
     */
    const val NOTIFICATIONS_OFF =
        "Notifications are off for HON Phone, so summaries wait here."
}
