package network.handsoff.phone.ui

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import network.handsoff.phone.calls.CallRecord
import network.handsoff.phone.calls.CaptureWords

/**
 * The words of the recent calls list.
 */
object RecentsWords {

    const val TITLE = "Recent calls"
    const val CLEAR = "Clear list"
    const val EMPTY = "No calls yet"
    const val SEE_ALL = "See all"
    private const val SILENCED = "Incoming · Silenced by Do Not Disturb"

    fun callBack(name: String): String = "Call $name"

    /**
     * Negative seconds show as "0 s"; 59 gives "59 s", 125 gives "2 min", minutes truncated.
     */
    fun duration(seconds: Int): String =
        if (seconds < 60) "${maxOf(0, seconds)} s" else "${seconds / 60} min"

    /**
     * Direction first — outcome alone cannot say who the call was aimed at.
     */
    fun outcome(r: CallRecord): String {
        val incoming = r.direction == "incoming"
        val dir = if (incoming) "Incoming" else "Outgoing"
        // An outgoing call that could not be recorded is worded after the person called.
        if (!incoming && r.cannotRecord == true) {
            return CaptureWords.callerOnCalleeFailure(r.with?.name.orEmpty())
        }
        if (r.outcome == "answered") {
            // A known length wins over the plain "Answered"; a zero length shows as "0 s".
            return r.durationSeconds?.let { "$dir · ${duration(it)}" } ?: "$dir · Answered"
        }
        // Incoming and outgoing use separate outcome vocabularies; an unknown outcome falls back
        // to the bare direction.
        return if (incoming) when (r.outcome) {
            "missed" -> when (r.reason) {
                "unconfirmed" -> "Missed · couldn't reach your phone"
                "do_not_disturb" -> SILENCED
                else -> "Missed call"
            }
            "attempt" -> "Call attempt · Not connected"
            "declined" -> "$dir · Declined"
            "refused" -> when (r.reason) {
                "do_not_disturb" -> SILENCED
                else -> "$dir · Not connected"
            }
            else -> dir
        } else when (r.outcome) {
            "not_connected" -> "$dir · Not connected"
            "busy" -> "$dir · Busy"
            "no_answer" -> "$dir · No answer"
            "cancelled" -> "$dir · Cancelled"
            else -> dir
        }
    }

    /**
     * Time in words: clock time today, "Yesterday" plus clock time, weekday
     * within the last week, otherwise day and month.
     *
     * Fenced by LOCAL calendar days, never elapsed hours: 01:00 today against
     * 23:00 yesterday is one hour apart and two days.
     */
    fun whenStarted(date: Instant, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String {
        // Locale.US keeps weekday and month names in English whatever the device language.
        fun fmt(t: ZonedDateTime, pattern: String): String =
            t.format(DateTimeFormatter.ofPattern(pattern, Locale.US))

        // Both instants go into the same zone before dates are compared; comparing in different
        // zones could move a call across midnight.
        val t = date.atZone(zone)
        val today = now.atZone(zone).toLocalDate()
        return when {
            t.toLocalDate() == today -> fmt(t, "HH:mm")
            t.toLocalDate() == today.minusDays(1) -> "Yesterday ${fmt(t, "HH:mm")}"
            // Six days back inclusive: with today a Friday, last Saturday still shows its weekday
            // and the Friday before shows "d MMM".
            !t.toLocalDate().isBefore(today.minusDays(6)) -> fmt(t, "EEE HH:mm")
            else -> fmt(t, "d MMM")
        }
    }
}
