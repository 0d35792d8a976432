package network.handsoff.phone.calls

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConsentFlow(
    private val client: SwitchboardClient,
    private val store: ConsentStore,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val trace: (String) -> Unit = {},
) {
    private val sendLock = Mutex()

    // The caller must hold sendLock, so decisions are sent one at a time and never overlap with
    // another flush.
    private suspend fun flushPersonDecisionsLocked() {
        store.prepareMigration()
        store.retrySaves()
        store.getPendingPersonDecisions().forEach { decision ->
            try {
                val result = client.decidePerson(decision.operation, peerId = decision.peerId, id = decision.id)
                store.adopt(result, decision, nowMs = nowMs())
            } catch (e: SwitchboardError) {
                // Only an unpaired peer ends the decision for good; other errors propagate.
                if (!e.notPaired) throw e
                // The restriction is dropped with the reported status, so this decision is not
                // retried.
                store.dropPersonRestriction(decision, e.status)
                trace("person-decision terminal; operation=${decision.operation}; status=${e.status}; operationId=${decision.id}")
            }
        }
    }

    suspend fun flushPending(peerIds: Set<String>? = null, retryWords: Boolean = true) {
        sendLock.withLock {
            try {
                refreshPersonDecision(retryWords)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                Unit
            }
            flushPendingLocked(peerIds)
        }
    }

}
