package network.handsoff.phone

import network.handsoff.phone.calls.Hon
import network.handsoff.phone.calls.Person

/** Looks up the person named as the ring's caller. */
suspend fun peerOfNamed(call: RingService.ActiveCall): Person? = Hon.personNamed(call.ring.callerName)
