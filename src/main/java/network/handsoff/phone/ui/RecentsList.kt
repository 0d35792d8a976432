package network.handsoff.phone.ui

import java.time.Instant
import java.time.ZoneId
import kotlin.math.ceil
import network.handsoff.phone.calls.CallRecord
import network.handsoff.phone.calls.Person

/**
 * The calls list, decided once: every rule the screen follows is a
 * function here, so the rules can be tested without the UI.
 */
object RecentsList {

    /** What the home section shows. */
    private const val PREVIEW = 3

    /**
     * The start time is in seconds and may carry a fraction; it is scaled to milliseconds and
     * truncated. A solo record is named "Record me" whatever its other party, and a missing party
     * gives an empty person id, which matches no contact unless one has an empty id.
     */
    fun row(
        r: CallRecord,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): RecentCallRow = RecentCallRow(
        id = r.id,
        personId = r.with?.id.orEmpty(),
        name = if (r.kind == "solo") "Record me" else r.with?.name.orEmpty(),
        whenText = RecentsWords.whenStarted(Instant.ofEpochMilli((r.startedAt * 1000.0).toLong()), now, zone),
        outcome = when (r.kind) {
            // Solo recordings show their length in whole minutes, at least one.
            "solo" -> "Recorded · ${maxOf(1, ceil(maxOf(0, r.durationSeconds ?: 0) / 60.0).toInt())} min"
            else -> RecentsWords.outcome(r)
        },
        missed = r.direction == "incoming" && r.outcome == "missed",
    )

    /** The first rows, in the order given. */
    fun home(rows: List<RecentCallRow>): List<RecentCallRow> = rows.take(PREVIEW)

    /** Shown exactly when the list is longer than its preview. */
    fun seeAll(rows: List<RecentCallRow>): Boolean = rows.size > PREVIEW

    /** The section itself: shown only when there are rows and people. */
    fun showsSection(rows: List<RecentCallRow>, people: List<Person>): Boolean =
        rows.isNotEmpty() && people.isNotEmpty()

    /** The contact a row belongs to — null when they are gone from the
     *  people list. */
    fun person(row: RecentCallRow, people: List<Person>): Person? =
        people.firstOrNull { it.id == row.personId }
}
