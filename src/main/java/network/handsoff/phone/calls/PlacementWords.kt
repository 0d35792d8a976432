package network.handsoff.phone.calls

/**
 * The spoken refusal for a placement that does not stand.
 */
object PlacementWords {
  /** Pure; throws on STANDS, which has no refusal. */
  fun refusal(check: PlacementCheck, name: String): String =
      when (check) {
        // Only OVERTAKEN and LATE may be passed; STANDS throws.
        PlacementCheck.OVERTAKEN -> "Call $name after the call."
        PlacementCheck.LATE -> "Couldn't start the call to $name."
        PlacementCheck.STANDS -> error("a placement that stands has no refusal")
      }
}
