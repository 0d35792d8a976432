/*
 * Holds the English text for the summaries screen and formats a row label and a version label. The
 * four Line values pair a headline with a detail, and the two failure lines add a support prompt.
 * all gathers the titles and the line texts into one list, turning a missing detail into an empty
 * string.
 */
package network.handsoff.phone.calls

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import network.handsoff.phone.core.Line

object EditionWords {
    const val TITLE = "Summaries"
    const val INTRO = "After each call, a summary for each of you and the transcript."
    const val ON_COMPUTER = "Read these on a computer"
    const val LOADING = "Opening the summary…"
    const val MARK_ALL_READ = "Mark all as read"

    /**
     * EditionRow uses this when "with" holds neither a non-empty string nor a map with a non-empty
     * name.
     */
    const val UNNAMED = "Someone"

    /**
     * The stamp follows the default formatting locale and the given zone. In an English locale
     * with UTC, a call at 09:05 on 3 March reads "Someone · 3 Mar, 09:05".
     */
    fun row(with: String, startedAt: Instant, zone: ZoneId = ZoneId.systemDefault()): String {
        val stamp = DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.getDefault(Locale.Category.FORMAT))
        return "$with · ${stamp.format(startedAt.atZone(zone))}"
    }

    /**
     * A first version gets no label, while version 3 gives "Version 3".
     */
    fun version(e: Edition): String? = if (e.version > 1) "Version ${e.version}" else null

    val NOT_HERE = Line(
        "This summary isn't here",
        "It may have been deleted with its call.",
        "Contact HON support",
    )
    val NOT_REACHED = Line(
        "Couldn't open this summary",
        "Your phone may be offline, or HON isn't answering.",
        "Contact HON support",
    )
    val WITHDRAWN = Line(
        "This summary was taken down",
        "A new one comes here when it is ready.",
    )
    val UNCONFIRMED = Line(
        "This summary is hidden",
        "Your phone could not check that it is still current. It shows again when it can.",
    )

    /**
     * The getter builds a new list on every read.
     */
    val all: List<String>
        get() = listOf(
            TITLE, UNNAMED, INTRO, ON_COMPUTER,
            LOADING,
            NOT_HERE.text, NOT_HERE.detail.orEmpty(),
            NOT_REACHED.text, NOT_REACHED.detail.orEmpty(),
            WITHDRAWN.text, WITHDRAWN.detail.orEmpty(),
            UNCONFIRMED.text, UNCONFIRMED.detail.orEmpty(),
        )
}
