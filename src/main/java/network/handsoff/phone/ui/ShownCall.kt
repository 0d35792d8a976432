package network.handsoff.phone.ui

import network.handsoff.phone.calls.CallSession

/**
 * The per-call fields the call screen renders; @Volatile members give visibility across the
 * threads that write and read them.
 */
class ShownCall {
    /** The call on screen, or null. */
    @Volatile var session: CallSession? = null

    /** Why the screen is open. */
    @Volatile var mode: CallMode = CallMode.PROBE
}
