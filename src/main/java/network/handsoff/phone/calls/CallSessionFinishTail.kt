package network.handsoff.phone.calls

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

/**
 * The shared epilogue of the end paths: the failure and end reports are best-effort, then the
 * announce is joined and the cutoffs are flushed (also best-effort), and [CallSession.closed]
 * is completed last, whatever happened before.
 */
internal suspend fun CallSession.finishTail(failedReason: String?, id: String?, tellSwitchboard: Boolean, announcing: Job?, end: CallPhase.Ended) = try {
    try {
        // A failure report needs both a reason and an id; without an id neither report is sent.
        if (failedReason != null && id != null) retryAnswer(id, op = FailureNotifier(this, id, failedReason))
        if (tellSwitchboard && id != null) retryAnswer(id, op = EndNotifier(this, id, end))
    } catch (c: CancellationException) { throw c } catch (e: Exception) { note("ended not delivered ${e.javaClass.simpleName}") }
    // Waits for the announce to finish before the cutoffs are flushed.
    announcing?.join()
    try { cutoffs.flush() } catch (c: CancellationException) { throw c } catch (e: Exception) { note("cutoff not delivered ${e.javaClass.simpleName}") }
} finally {
    // Runs even on cancellation, so anything waiting on closed is always released.
    closed.complete(Unit)
}
