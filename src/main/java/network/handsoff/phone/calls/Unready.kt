package network.handsoff.phone.calls

// Why a call cannot start, with detail, whether it is for lack of a connection, and whether it is recoverable.
data class Unready(val why: NotReady, val detail: String, val notConnected: Boolean = false, val recoverable: Boolean = false)
