package network.handsoff.phone.ui

import network.handsoff.phone.Probe
import network.handsoff.phone.calls.LiveCalls

/**
 * Records finger-on-screen instants for the current call.
 */
object FingerTrace {

    /** Notes an answering finger on the current call, if any. */
    fun answer() {
        // Read before the call lookup so the instant reflects the touch, not later work.
        val elapsedMs = Probe.clock.elapsedMs()
        // With no current call the touch is ignored.
        LiveCalls.current.value?.noteFinger(true, elapsedMs)
    }

    /** The instant the screen first asked for the mirror. */
    fun dial(): Long = Probe.clock.elapsedMs()
}
