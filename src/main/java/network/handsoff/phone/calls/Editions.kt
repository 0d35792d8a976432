package network.handsoff.phone.calls

/** The HTTP status a [SwitchboardError] carries, or null when it has none (zero). */
fun httpStatus(e: Throwable): Int? =
    (e as? SwitchboardError)?.status?.takeIf { it != 0 }
