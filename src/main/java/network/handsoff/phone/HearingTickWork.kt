package network.handsoff.phone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs at most one hearing tick at a time: a request that arrives while
 * the previous tick is still running is dropped.
 */
class HearingTickWork(private val scope: CoroutineScope) {
    private var task: Job? = null
    private var stopped = false

    @Synchronized
    fun perform(operation: suspend () -> Unit) {
        // A running task causes the request to be dropped, not queued; after cancel nothing runs
        // again.
        if (stopped || task?.isCompleted == false) return
        // Started lazily so the job is stored in task before its body can run and finish.
        val next = scope.launch(start = CoroutineStart.LAZY) { operation() }
        task = next
        next.start()
    }

    @Synchronized
    fun cancel() {
        stopped = true
        task?.cancel()
    }
}
