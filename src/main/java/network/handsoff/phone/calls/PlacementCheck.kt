package network.handsoff.phone.calls

/**
 * The outcome of checking a [PlacementTicket] against the current line count
 * and time.
 */
enum class PlacementCheck {
  /** The ticket is still the line's latest entry and inside its window. */
  STANDS,
  /** A newer placement has started on the line since this ticket was admitted. */
  OVERTAKEN,
  /** The check time lies outside the ticket's window. */
  LATE,
}
