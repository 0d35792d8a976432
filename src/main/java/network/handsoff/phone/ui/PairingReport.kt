package network.handsoff.phone.ui

/**
 * One pairing report, carrying the [key] of the run it came from. The [kind]
 * says what happened; [name] and [failure] are filled in only where the kind
 * calls for them.
 */
data class PairingReport(
    val key: String,
    val kind: String,
    val name: String?,
    val failure: String?,
)
