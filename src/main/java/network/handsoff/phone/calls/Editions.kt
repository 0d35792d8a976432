package network.handsoff.phone.calls

/** The HTTP status a [SwitchboardError] carries, or null when it has none (zero). */
fun Throwable.httpStatus(): Int? =
    (this as? SwitchboardError)?.status?.takeIf { it != 0 }
