package network.handsoff.phone.ui

import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import network.handsoff.phone.core.Failure
import network.handsoff.phone.core.Line
import network.handsoff.phone.core.Words

/** A failure to put in front of the person, with what is needed to word it. */
data class OutsideAsk(
  val failure: Failure,
  val kind: String,
  val about: String? = null,
  val peerName: String? = null,
  val sinceMs: Long? = null,
) {
  /** The line the screen shows; a waiting call names the peer and since when, when known. */
  fun line(nowMs: Long = System.currentTimeMillis(), zone: TimeZone = TimeZone.getDefault(),
           locale: Locale = Locale.getDefault()): Line {
    if (failure != Failure.CallWaiting) return Words.failure(failure)

    return Words.callWaiting(peerName?.ifEmpty { null }, sinceMs?.let { time(it, nowMs, zone, locale) })
  }

  companion object {
    /** How a moment reads: the time when it is today, the date and time on any other day. Never seconds. */
    fun time(ms: Long, nowMs: Long = System.currentTimeMillis(),
             zone: TimeZone = TimeZone.getDefault(), locale: Locale = Locale.getDefault()): String {
      val format = if (zone.day(ms) == zone.day(nowMs)) DateFormat.getTimeInstance(DateFormat.SHORT, locale)
        else DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale)
      format.timeZone = zone

      return format.format(Date(ms))
    }

    private fun TimeZone.day(ms: Long) = Math.floorDiv(ms + getOffset(ms), 86_400_000L)
  }
}
