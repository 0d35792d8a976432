package network.handsoff.phone.ui

import network.handsoff.phone.core.Line

/** A card showing one line, and whether it is busy. */
data class OutsideCard(
  val line: Line,
  val busy: Boolean = false,
)
