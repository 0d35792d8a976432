package network.handsoff.phone.calls

// This file shows part 2 of 9 of the ConsentStore class. This part applies pending
// restrictions to the saved state, drops a terminal person restriction, adopts a
// person's decision, marks a peer as recorded on another device, and looks up the
// current consent record for a peer.
// Members used here, declared in other parts:
//   val personDecision: PersonDecision?
//   val archive: Person?
//   private fun Saved.recordsElsewhere(peerId: String): Boolean
//   private fun closeOpen(all: List<ConsentRecord>, peerId: String, atMs: Long): List<ConsentRecord>
//   private fun change(durable: Boolean, body: Saved.() -> Unit): Boolean  (durable has a default)
//   private fun load(): Saved
//   class PendingConsent
//   private class Saved
//   class UniversalDecision
class ConsentStore {

    private val lock = Any()

    /** Set once a person decision has been adopted; peers without a saved decision are withheld until then. */
    @Volatile private var personReadSucceeded = false
    /** Peers still withheld even after [personReadSucceeded] is set. */
    @Volatile private var unreadPeers: Set<String> = emptySet()

    private fun applyPendingRestrictions(saved: Saved, atMs: Long) {
        for (decision in saved.personOutbox) {
            // For stop-everyone the targets are every peer that has any record, open or closed,
            // collected once before any record is closed.
            val targets = if (decision.operation == "stop-everyone") saved.records.map { it.peerId }.toSet()
                          else setOf(decision.peerId!!)
            if (decision.operation == "stop-everyone") {
                // With no universal row, a revoked row is created at version 5; otherwise only the
                // last row is closed, and an existing revocation time is kept.
                saved.universal = if (saved.universal.isEmpty())
                    listOf(UniversalDecision(emptySet(), 5, atMs, atMs))
                else saved.universal.dropLast(1) + saved.universal.last().copy(
                    revokedAtMs = saved.universal.last().revokedAtMs ?: atMs,
                )
                saved.deferredVersion = 8
            }
            for (target in targets) {
                if (decision.operation == "stop-live-reading") {
                    // Only a live record whose words allow live reading is replaced; a peer
                    // without one is left unchanged, but its pending entry and revision below
                    // still change.
                    val live = saved.records.lastOrNull { it.peerId == target && it.revokedAtMs == null }
                    if (live != null && ConsentWords.allowsLiveReading(live.wordsVersion)) {
                        saved.records =
                            closeOpen(saved.records, target, atMs) + ConsentRecord(
                                target,
                                when {
                                    // Replace the live-reading words: v5 becomes v6,
                                    // v3 becomes v4, anything else falls back to 1.
                                    live.wordsVersion == 5 -> 6
                                    live.wordsVersion == 3 -> 4
                                    else -> 1
                                },
                                atMs,
                                requestId = java.util.UUID.randomUUID().toString(),
                                ownerId = live.ownerId,
                            )
                    }
                } else {
                    // Every operation other than stop-live-reading closes the open record; only
                    // stop-person also adds an exclusion and removes the restored mark.
                    saved.records = closeOpen(saved.records, target, atMs)
                if (decision.operation == "stop-person") {
                    saved.excluded = saved.excluded + target
                    saved.restored = saved.restored - target
                }
                }
                saved.pending = saved.pending - target
                // The revision starts at 1 for a peer never seen, and grows by one for each queued
                // decision that targets it.
                saved.revisions = saved.revisions + (target to ((saved.revisions[target] ?: 0L) + 1L))
            }
        }
    }

    // Drops the exact sent person decision from the outbox after a terminal
    // response and records the failure detail under its peer.
    fun dropPersonRestriction(sent: PendingPersonDecision, status: Int): Boolean =
        change {
            val saved = this
            // Membership is by equality, so a decision that was already removed or adopted is
            // ignored.
            if (sent !in saved.personOutbox) return@change
            saved.personOutbox = saved.personOutbox - sent
            saved.failureDetails = saved.failureDetails +
                ((sent.peerId ?: "person-decision") to
                "person-decision terminal; operation=${sent.operation}; status=$status; operationId=${sent.id}")
        }

    // Adopts a person decision unless a newer revision is already saved, then
    // re-applies the restrictions still queued in the outbox.
    fun adopt(
        decision: PersonDecision,
        acknowledging: PendingPersonDecision? = null,
        restoring: Set<String> = emptySet(),
        restoreEveryone: Boolean = false,
        atMs: Long = System.currentTimeMillis(),
        acknowledgingMigration: String? = null,
        agreedSheet: ConsentWords.Sheet? = null,
    ) = synchronized(lock) {
        // An agreed decision needs a version in AGREED_VERSIONS; none and stopped may carry any
        // version, and a missing one falls back to 5 below.
        require(
            decision.universal in setOf("none", "agreed", "stopped") &&
                (decision.universal != "agreed" || decision.version in PersonDecision.AGREED_VERSIONS),
        )
        change {
            val saved = this
            // The acknowledged entry leaves the outbox before the revision check, so it is removed
            // even when the decision turns out stale.
            if (acknowledging != null) saved.personOutbox -= acknowledging
            // Clear the pending migration only when this adoption acknowledges
            // that exact one.
            if (acknowledgingMigration != null && saved.migration?.id == acknowledgingMigration)
                saved.migration = null
            // A stale decision returns before anything below, but the outbox and migration changes
            // above are still saved.
            if ((saved.personDecision?.revision ?: -1L) > decision.revision) return@change
            // The incoming archive is copied onto the old decision first, so it survives even when
            // the revision is equal rather than newer.
            saved.personDecision = saved.personDecision?.copy(archive = decision.archive)
            decision.archive?.let { saved.retainedArchive = it }
            // Compared after that copy, so an equal revision counts as not newer; with no saved
            // decision, any revision above zero is newer.
            val newer = decision.revision > (saved.personDecision?.revision ?: 0L)
            if (newer && decision.recordingOnThisDevice == true) saved.otherDevicePeers = emptySet()
            // A newer revision discards exclusions learned under the previous one.
            if (newer) saved.learnedExclusions = emptySet()
            // Exclusions are the decision's own plus those learned locally.
            val active = decision.excluded + saved.learnedExclusions
            // Exclusions in the old decision but not in the active set are lifted, for example old
            // {a, b} and active {b} restores a.
            val previous = saved.personDecision?.excluded.orEmpty()
            val restoreSet = (previous - active) + restoring +
                if (restoreEveryone) saved.excluded else emptySet()
            // Lifted exclusions are marked restored and no longer paused.
            saved.restored = saved.restored + restoreSet
            saved.pausedCalls = saved.pausedCalls - restoreSet
            saved.excluded = active
            // A newer agreed decision keeps failures only for excluded peers;
            // details stay for excluded peers and for keys without a saved failure.
            if (newer && decision.universal == "agreed") {
                saved.failures = saved.failures.filterKeys { it in active }
                saved.failureDetails = saved.failureDetails.filterKeys {
                    // This reads a fresh load, not the failures just filtered above, so a key
                    // whose failure was dropped in this call still keeps its detail.
                    it in active || it !in load().failures
                }
            }
            saved.personDecision = decision
            if (decision.universal != "none") {
                val current = saved.universal.lastOrNull()
                if (current == null || current.wordsVersion != decision.version ||
                    current.ownerIds != decision.ownerIds ||
                    (current.revokedAtMs != null) != (decision.universal == "stopped")
                ) {
                    // Only the last row is closed, and only if still open; earlier rows keep their
                    // own revocation times.
                    saved.universal = saved.universal.mapIndexed { index, old ->
                        if (index == saved.universal.lastIndex && old.revokedAtMs == null) old.copy(revokedAtMs = atMs) else old
                    } + UniversalDecision(decision.ownerIds, decision.version ?: 5, atMs, if (decision.universal == "stopped") atMs else null)
                }
                // Stopping defers version 8; otherwise the deferral clears, but a
                // deferred version 8 only once version 8 or an agreed sheet arrives.
                if (decision.universal == "stopped") {
                    saved.deferredVersion = 8
                } else if (saved.deferredVersion != 8 ||
                    (decision.version == 8 || agreedSheet != null)) {
                    saved.deferredVersion = null
                }
                // Attach the agreed sheet to the open row for this version.
                if (agreedSheet != null && saved.universal.lastOrNull()?.wordsVersion == decision.version &&
                    saved.universal.lastOrNull()?.revokedAtMs == null) {
                    saved.universal = saved.universal.dropLast(1) +
                        saved.universal.last().copy(sheet = agreedSheet)
                }
            }
            // The open peers are collected before the loop because closeOpen replaces
            // saved.records while it runs.
            val openPeers = saved.records.filter { it.revokedAtMs == null }.map { it.peerId }.toSet()
            for (peer in openPeers) {
                if (decision.universal == "stopped" || peer in saved.excluded || saved.recordsElsewhere(peer)) {
                    saved.records = closeOpen(saved.records, peer, atMs)
                    // A peer recorded elsewhere keeps its pending entry unless it is an agreement.
                    if (!saved.recordsElsewhere(peer) || saved.pending[peer]?.agreed == true) saved.pending = saved.pending - peer
                }
            }
            // Not recording on this device: drop pending agreements, keep pending revocations.
            if (decision.recordingOnThisDevice == false) saved.pending = saved.pending.filterValues { !it.agreed }
            // Re-apply the restrictions still queued in the outbox.
            applyPendingRestrictions(saved, atMs)
        }
        // Set after the change block returns, including when it returned early for a stale
        // revision.
        personReadSucceeded = true
    }

    /**
     * Marks the peer as recorded on another device and closes its open record,
     * if the saved decision revision and the open record still match what the
     * caller expected.
     */
    fun refuseOtherDevice(
        peerId: String,
        expected: ConsentRecord?,
        revision: Long?,
        atMs: Long = System.currentTimeMillis(),
    ): Boolean =
        change(durable = false) {
            val saved = this
            val live = saved.records.lastOrNull { it.peerId == peerId && it.revokedAtMs == null }
            // Match on request, agreement time, words version and owner.
            val same = if (expected == null || live == null) live == expected else
                live.requestId == expected.requestId && live.agreedAtMs == expected.agreedAtMs &&
                    live.wordsVersion == expected.wordsVersion && live.ownerId == expected.ownerId
            // A null expected revision matches only when no decision is saved yet.
            if (saved.personDecision?.revision != revision || !same) return@change
            saved.otherDevicePeers = saved.otherDevicePeers + peerId
            saved.records = closeOpen(saved.records, peerId, atMs)
            // Drop a pending agreement; a pending revocation stays.
            if (saved.pending[peerId]?.agreed == true) saved.pending = saved.pending - peerId
            saved.failures = saved.failures - peerId
            saved.failureDetails = saved.failureDetails - peerId
        }

    /**
     * Returns the peer's open consent record, or null when there is none or
     * it may not be relied on.
     */
    fun current(peerId: String): ConsentRecord? = currentRecord(load(), peerId)

    private fun currentRecord(saved: Saved, peerId: String): ConsentRecord? {
        // Without a saved decision, a peer is withheld until one adoption has finished, and peers
        // in unreadPeers stay withheld after that.
        if ((saved.personDecision == null && (!personReadSucceeded || peerId in unreadPeers)) ||
            saved.recordsElsewhere(peerId)) return null
        // Records with a words version below 1 are never returned as current.
        return saved.records.lastOrNull { it.peerId == peerId && it.revokedAtMs == null && it.wordsVersion >= 1 }
    }
}
