package network.handsoff.phone.ui

import network.handsoff.phone.core.Line

/** What coming back from a pairing ceremony means. */
sealed interface PairOutcome {
  /** Pairing went through and the app is signed in. */
  data object SignedIn : PairOutcome

  /** Pairing did not work: the line says why, and the ask says what to do about it. */
  data class Failed(val line: Line, val ask: PairingAsk) : PairOutcome

  /** The pairing this answers is no longer going on. */
  data object Stale : PairOutcome
}
