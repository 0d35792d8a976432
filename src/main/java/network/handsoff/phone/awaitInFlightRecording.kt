/*
 * Waits up to 10000 ms on CallRecording.inFlight and returns whatever await reports.
 */
package network.handsoff.phone

private fun awaitInFlightRecording(): Boolean =
    CallRecording.inFlight.await(10000L)
