package network.handsoff.phone.calls

import java.util.concurrent.CancellationException

/** Keys and waiting logic for automatic reports. */
object AutoReport {
    /** Key for a report raised during a call. */
    fun inCallKey(callId: String): String = "call:$callId"

    /** Key for a report raised when a call ends. */
    fun callEndKey(callId: String): String = "call-end:$callId"

    /** Key for a report raised outside a call. */
    fun outsideKey(
        kind: String,
        about: String?,
        words: String?,
    ): String =
        "outside:$kind|${about.orEmpty()}|${words.orEmpty()}"

    /** The states a trouble can be in while it is being watched. */
    enum class InCallTrouble { GONE, CLEARED, PASSING, LASTED }

    /**
     * Polls [state] until the trouble lasted (true), went away (false), or has been
     * passing for more than five seconds (false). Cancellation of [sleep] also yields false.
     */
    suspend fun waitTillItLasted(
        pollMs: Long = 500L,
        state: () -> InCallTrouble,
        sleep: suspend (Long) -> Unit,
    ): Boolean {
        var slept = 0L
        // PASSING keeps polling; GONE and CLEARED stop at once with false.
        while (true) {
            when (state()) {
                InCallTrouble.GONE, InCallTrouble.CLEARED -> return false

                InCallTrouble.LASTED -> return true

                InCallTrouble.PASSING -> {
                    // The check comes before sleeping, so with a 500 ms poll it gives up after
                    // eleven sleeps, at 5500 ms.
                    if (slept > 5_000L) return false
                    try {
                        sleep(pollMs)
                    } catch (_: CancellationException) {
                        return false
                    }
                    // Only requested sleep time is counted, not the time spent in state().
                    slept += pollMs
                }
            }
        }
    }
}
