package network.handsoff.phone.calls

import kotlinx.coroutines.CompletableDeferred

/**
 * Dial-only half of connect(): obtains a ticket and completes [ready] with whether one came
 * back (a null ticket completes it with false).
 *
 * [ready] is completed on every exit path — success, null ticket, a throw from
 * [obtainTicket], and cancellation. The exception itself still propagates to the caller; if
 * [ready] was already completed elsewhere, the second complete() call is a no-op.
 */
internal suspend fun CallSession.prepareDialTicket(ready: CompletableDeferred<Boolean>) {
    // Unconditional completion via finally: fires on success, null ticket, throw, and
    // cancellation.
    try {
        val ticket = obtainTicket()
        // complete() is ignored if ready was already completed, so the first result wins.
        ready.complete(ticket != null)
    } finally {
        // Reached with ready still open only when obtainTicket threw or was cancelled; waiters
        // then see false.
        if (!ready.isCompleted) ready.complete(false)
    }
}
