package network.handsoff.phone.ui

import network.handsoff.phone.core.Failure

/** What a screen asks a person to do about a pairing that did not work. Never carries the code. */
data class PairingAsk(val kind: String, val name: String?, val failure: Failure?)
