package network.handsoff.phone.ui

import network.handsoff.phone.core.Line

/**
 * The pairing form's state: the name to give and the code typed in, plus
 * whether a pairing is running and how the last one ended.
 */
data class PairingState(
    val name: String = "",
    val code: String = "",
    /** Whether the form shows the name field. */
    val askName: Boolean = true,
    /** A pairing is in progress. */
    val working: Boolean = false,
    /** The failure from the last pairing, if any. */
    val failure: Line? = null,
    /** A pending ask shown on the pairing screen, if any. */
    val asked: PairingAsk? = null,
    /** Which pairing attempt reports belong to. */
    val attempt: Long = 0,
    /** Whether the link was brought up. */
    val linkBrought: Boolean = false,
)
