package network.handsoff.phone.calls

/**
 * The admission of one placement: when it was admitted, its deadline, and the
 * line count it was admitted at.
 */
class PlacementTicket private constructor(
    val admittedAtMs: Long,
    val deadlineMs: Long,
    val line: Int,
) {
  fun check(count: Int, nowMs: Long): PlacementCheck =
      when {
        // Being overtaken outranks lateness: a stale ticket is OVERTAKEN even inside its window.
        count != line -> PlacementCheck.OVERTAKEN
        // Both ends are inclusive, e.g. admitted at 1000 stands from 1000 through 31000; a clock
        // that went backwards counts as LATE.
        nowMs <= deadlineMs && admittedAtMs <= nowMs -> PlacementCheck.STANDS
        else -> PlacementCheck.LATE
      }

  companion object {
    /** How long an admitted ticket stands. */
    const val LIFETIME_MS = 30_000L

    fun admit(count: Int, nowMs: Long): PlacementTicket =
        PlacementTicket(nowMs, nowMs + LIFETIME_MS, count)
  }
}
