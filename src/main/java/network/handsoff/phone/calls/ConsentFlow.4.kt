package network.handsoff.phone.calls

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * All Locked methods expect personLock to be held by the caller; the public entry points take it.
 */
class ConsentFlow(
    private val client: SwitchboardClient,
    private val store: ConsentStore,
    private val nowMs: () -> Long,
    private val admissionActive: () -> Boolean,
    private val personLock: Mutex,
) {
    /// Refreshes the person decision under the person lock.
    suspend fun refreshPersonDecision(retryWords: Boolean) =
        personLock.withLock { refreshPersonDecisionLocked(retryWords) }

    private suspend fun refreshPersonDecisionLocked(retryWords: Boolean = true) {
        try {
            // The migration is taken before flushing and fetching, so its id can be passed to
            // adopt and tie the stored decision to that migration.
            val migration = store.prepareMigration()
            flushPersonDecisionsLocked()
            var decision = client.personDecision()
            if (migration != null) {
                // Carry the pending migration over under its own decision id.
                decision = client.decidePerson(
                    "migrate",
                    decision = migration.decision,
                    decisionId = migration.id,
                )
            }
            // Checked after the network calls and before any store write, so nothing is adopted
            // once admission has ended.
            if (!admissionActive()) throw IllegalStateException("Couldn't save your choice. Please try again.")
            store.adopt(decision, at = nowMs(), migrationId = migration?.id)
            // Runs after adopt, so the words upgrade is rederived from the newly adopted decision.
            store.rederiveWordsUpgrade()
            if (retryWords) {
                // A failed words-upgrade retry is ignored; cancellation still propagates.
                try { flushWordsUpgradeLocked() } catch (e: CancellationException) { throw e } catch (_: Exception) { }
            }
        } catch (e: Exception) {
            // Any failure, including cancellation and the admission check, marks the person
            // decision as needing a fresh read before rethrowing, so a half-applied refresh is not
            // trusted later.
            store.requirePersonDecisionRead()
            throw e
        }
    }

    // Flushes pending person decisions, then the pending words upgrade, under the person lock.
    suspend fun flushWordsUpgrade() = personLock.withLock { flushPersonDecisionsLocked(); flushWordsUpgradeLocked() }

    private suspend fun flushWordsUpgradeLocked() {
        val upgrade = store.pendingWordsUpgrade ?: return
        if (!admissionActive()) throw IllegalStateException("Couldn't save your choice. Please try again.")
        try {
            val resp = client.upgradeWords(upgrade)
            // Rechecked after the upgrade call returns, so no acknowledgement is stored once
            // admission has ended mid-request.
            if (!admissionActive()) throw IllegalStateException("Couldn't save your choice. Please try again.")
            store.acknowledgeWordsUpgrade(upgrade, resp, nowMs())
        } catch (e: SwitchboardError) {
            // 400 and 409 drop the pending upgrade; other errors leave it for a retry.
            if (e.status == 400 || e.status == 409) store.dropWordsUpgrade(upgrade)
            throw e
        }
    }

    // Flushes pending person decisions under the person lock.
    suspend fun flushPersonDecisions() = personLock.withLock { flushPersonDecisionsLocked() }
}
