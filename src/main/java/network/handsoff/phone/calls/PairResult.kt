package network.handsoff.phone.calls

import network.handsoff.phone.core.Failure

/** How a pairing attempt ended. */
sealed interface PairResult {
    /** Paired with [with]. [newDevice] = this attempt signed the phone in as a new device. */
    data class Ok(val with: Person, val you: Person, val newDevice: Boolean) : PairResult

    /** Didn't work — [failure] is what to show; [status] is the Switchboard's error status. */
    data class Failed(val failure: Failure, val status: Int) : PairResult

    /**
     * The attempt is no longer the current one. Its result was dropped, because showing it, or
     * navigating to it, would overwrite the one that actually landed.
     */
    data object Stale : PairResult
}
