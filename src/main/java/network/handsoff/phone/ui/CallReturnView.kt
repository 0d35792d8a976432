package network.handsoff.phone.ui

/** What the call bar shows: the caller's name and the call's elapsed time. */
data class CallReturnView(val name: String, val elapsed: String)
