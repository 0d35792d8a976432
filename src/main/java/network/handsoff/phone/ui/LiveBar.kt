package network.handsoff.phone.ui

/**
 * A call bar's kind together with its return view.
 */
private data class LiveBar(
    val kind: CallBarKind,
    val view: CallReturnView,
)
