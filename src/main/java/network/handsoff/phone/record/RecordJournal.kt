package network.handsoff.phone.record

import network.handsoff.phone.CallGap

/** The tree form of a call gap, for `CallManifest`. */
fun CallGap.toTree(): Map<String, Any?> = linkedMapOf(
    "start" to start, "end" to end, "cause" to cause,
)
