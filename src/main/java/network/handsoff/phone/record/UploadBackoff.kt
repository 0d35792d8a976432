package network.handsoff.phone.record

/** The pending-upload retry curve: an exponential hold with a ceiling. */
object UploadBackoff {
  /**
   * 30 s doubled per attempt, capped at 900: attempt 1 gives 30, 2 gives 60, 5 gives 480, 6 and
   * later give 900 (960 is capped). Attempts at or below 1 give 30.
   */
  fun seconds(attempt: Int): Long = minOf(900L, 30L shl minOf(maxOf(attempt - 1, 0), 5))

  const val POLLING = 1_000

  // Archive poll spacing grows with the number of polls already made.
  fun archivePollSeconds(polls: Int): Long = when {
    // 8 polls of 15 minutes make two hours.
    polls < 8 -> 15L * 60 // first two hours
    // 24 more polls of an hour make one day.
    polls < 32 -> 60L * 60 // the next day
    else -> 6L * 3600 // after that
  }
}
