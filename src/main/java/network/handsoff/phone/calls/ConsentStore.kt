package network.handsoff.phone.calls

import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import network.handsoff.phone.MiniJson

/**
 * Local memory of which peers this user has agreed to, together with the universal decision and the
 * per-peer exclusions. A peer is usable only while its latest record is open (not revoked) and carries
 * a suitable wording version.
 *
 * Consent records kept in the key-value store. Changes are applied to an in-memory view first and
 * written by the persister afterwards, so reads see their own writes without waiting for the store.
 *
 * Persists the consent records and related decisions for calls.
 *
 * Holds its persisted state as one private Saved snapshot. Every field of Saved defaults to an
 * empty collection or null, so Saved() with no arguments is a store with nothing recorded. The
 * fields are var, but the collection types are read-only interfaces.
 *
 * Holds consent decisions; a null revokedAtMs means the universal decision was never revoked.
 */
class ConsentStore(private val kv: KeyValueStore) {

    private companion object {
        const val KEY = "consent.records"
        const val PERSON_VERSION = 5
    }


    private val persister: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { Thread(it, "consent-persist").apply { isDaemon = true } }
    }
    // Guards every read-modify-write of the consent records.
    private val lock = Any()
    @Volatile private var view: Saved? = null
    // Readers take this lock for a memory-only view; writes hold it briefly and
    // do disk I/O after releasing it. Also guards [stops].
    private val viewLock = Any()
    /** Set once a person decision has been adopted; peers without a saved decision are withheld until then. */
    @Volatile private var personReadSucceeded = false
    /** Peers still withheld even after [personReadSucceeded] is set. */
    @Volatile private var unreadPeers: Set<String> = emptySet()
    private val initLock = Any()
    /** Revokes made while a write was in flight. */
    private val replay = ArrayList<Saved.() -> Unit>()
    private var inflight = false
    private var stopSeq = 0L
    /** Per peer, the latest stop time and the sequence number of the revoke that set it. */
    private val stops = HashMap<String, Pair<Long, Long>>()

    private fun <T> reading(body: () -> T): T = body()

    val personDecision: PersonDecision? get() = load().personDecision

    val archive: Person? get() = personDecision?.archive
    val retainedArchive: Person? get() = load().retainedArchive
    // The archive and the decision handed to the words come from the same snapshot.
    private fun owner(s: Saved, me: Person, peer: Person): Person? = ConsentWords.ownerPerson(
        me,
        peer,
        s.personDecision?.archive,
        s.personDecision,
    )

    fun resolvedOwner(me: Person, peer: Person): Person? = owner(load(), me, peer)

    private fun callOwner(s: Saved, me: Person, peer: Person): Person? = owner(s, me, peer)
        ?: s.retainedArchive?.takeIf {
            s.personDecision?.archive == null &&
                currentRecord(s, peer.id)?.ownerId == it.id
        }

    fun callOwner(me: Person, peer: Person): Person? = callOwner(load(), me, peer)

    fun sheetOwner(me: Person, peer: Person): Person? {
        val saved = load()
        // When no call owner resolves, the sheet still shows the decision's archive.
        return callOwner(saved, me, peer) ?: saved.personDecision?.archive
    }

    val boardDestination: String?
        get() = load().let { saved -> boardArchive(saved)?.id }

    // The decision's archive, or the retained archive when the decision names none.
    private fun boardArchive(saved: Saved): Person? = saved.personDecision?.archive ?: saved.retainedArchive

    fun refusesBeforeAnyArchive(me: Person, peer: Person, people: List<Person>): Boolean =
        boardArchive(load()) == null &&
            (ConsentWords.ownerPerson(me, peer) == null ||
                ConsentWords.universalOwner(me, people + peer) == null)

    fun destinationFor(me: Person, peer: Person): String? =
        boardDestination

    internal val pendingPersonDecisions: List<PendingPersonDecision> get() = load().personOutbox

    val pendingWordsUpgrade: PendingWordsUpgrade? get() = load().wordsUpgrade

    // Records the upgrade offer and opens a pending upgrade for it unless one for the same offer exists.
    fun prepareWordsUpgrade(ownerIds: Set<String>, sheet: ConsentWords.Sheet): Boolean = change {
        val decision = personDecision
        // The decision must be on a calling version with a settled universal choice and exactly
        // one owner matching the offer; otherwise the change is rejected with the user-facing
        // message.
        check(decision != null && decision.version in PersonDecision.CALLING_VERSIONS && decision.universal in setOf("agreed", "stopped") && ownerIds.size == 1 && decision.ownerIds == ownerIds) { "Couldn't save your choice. Please try again." }
        val offer = WordsUpgradeOffer(ownerIds, sheet)
        wordsUpgradeOffer = offer
        // A new id is minted only when the stored upgrade carries a different offer, so repeating
        // the same offer keeps the pending upgrade and its id.
        if (wordsUpgrade?.offer != offer) wordsUpgrade = PendingWordsUpgrade(UUID.randomUUID().toString(), decision.revision, offer)
    }

    /** Re-derives the pending upgrade from a saved offer: drops it when the decision no longer
     *  matches or is already on version 8, otherwise reopens it if missing. */
    fun rederiveWordsUpgrade(): Boolean = synchronized(lock) {
        // Checking the snapshot first avoids opening a change when no offer was ever saved.
        if (load().wordsUpgradeOffer == null) return@synchronized false
        change {
            val offer = wordsUpgradeOffer ?: return@change
            val decision = personDecision ?: return@change
            // A decision with different owners or outside the calling versions makes the saved
            // offer stale, so both the offer and its pending upgrade are dropped.
            if (decision.ownerIds != offer.ownerIds || decision.version !in PersonDecision.CALLING_VERSIONS) { wordsUpgrade = null; wordsUpgradeOffer = null; return@change }
            if (decision.version == 8) {
                wordsUpgrade = null
                wordsUpgradeOffer = null
                // Only the newest universal decision takes the offered sheet.
                val local = universal.lastOrNull()
                if (local?.wordsVersion == 8) universal = universal.dropLast(1) + universal.last().copy(sheet = offer.sheet)
            }
            else if (wordsUpgrade == null) wordsUpgrade = PendingWordsUpgrade(UUID.randomUUID().toString(), decision.revision, offer)
        }
    }

    // Clears the pending upgrade only if it is still the one that was sent.
    fun dropWordsUpgrade(sent: PendingWordsUpgrade): Boolean = change {
        if (wordsUpgrade == sent) {
            wordsUpgrade = null
        }
    }

    // Adopts the account's version-8 reply, then clears the upgrade it answered.
    fun acknowledgeWordsUpgrade(sent: PendingWordsUpgrade, reply: PersonDecision, atMs: Long): Boolean = synchronized(lock) {
        // The reply is accepted only on version 8, at or after the revision the upgrade was opened
        // against, and for the same owners the offer named.
        check(reply.version == 8 && reply.revision >= sent.decisionRevision && reply.ownerIds == sent.offer.ownerIds) { "Couldn't save your choice. Please try again." }
        // Adoption runs before the clearing step and under the same lock, so nothing else can
        // observe the reply adopted while its upgrade still looks pending.
        adopt(reply, atMs = atMs, agreedSheet = sent.offer.sheet)
        change {
            // A newer upgrade opened meanwhile is left in place; only the one that was sent is
            // cleared.
            if (wordsUpgrade == sent) {
                wordsUpgrade = null
                wordsUpgradeOffer = null
            }
        }
    }

    val recordingElsewhere: Boolean
        get() = load().let { it.personDecision?.recordingOnThisDevice == false || it.otherDevicePeers.isNotEmpty() }

    private fun recordsElsewhere(saved: Saved, peerId: String) =
        saved.personDecision?.recordingOnThisDevice == false || peerId in saved.otherDevicePeers
    fun recordingElsewhere(peerId: String): Boolean = recordsElsewhere(load(), peerId)

    /** True while a fresh read of the person decision is still required. */
    val personReadFailed: Boolean get() = !personReadSucceeded

    fun requirePersonDecisionRead() = synchronized(lock) { personReadSucceeded = false }

    fun requirePairReads(peers: Collection<String>) = synchronized(lock) { unreadPeers = unreadPeers + peers }

    fun receivedPairRead(peerId: String) = synchronized(lock) { unreadPeers = unreadPeers - peerId }

    /**
     * A missing decision is usable only while the last read of it succeeded.
     */
    private fun hasUsablePersonDecision(s: Saved) = s.personDecision != null || personReadSucceeded

    /**
     * Projection needs a usable decision, a completed pair read for this peer, and recording not
     * happening on another device.
     */
    fun canProject(peerId: String): Boolean = load().let { s -> hasUsablePersonDecision(s) && peerId !in unreadPeers && !recordsElsewhere(s, peerId) }

    /**
     * Declined peers that were later restored are not excluded again.
     */
    fun exclusionsForAgreement(declined: Set<String>): Set<String> = load().let { s -> s.excluded + s.learnedExclusions + (declined - s.restored) }

    // Builds a person decision from the latest universal decision when none exists yet, and saves it as the pending migration.
    internal fun prepareMigration(): PendingMigration? = synchronized(lock) {
        // An existing pending migration is returned unchanged, so repeated calls hand back the
        // same id; none is built once a person decision exists.
        val s = load(); s.migration ?: run { if (s.personDecision != null) return@synchronized null
            val u = s.universal.lastOrNull() ?: return@synchronized null
            val decision = PendingMigration(
                UUID.randomUUID().toString(),
                PersonDecision(
                    if (u.revokedAtMs == null) "agreed" else "stopped",
                    u.wordsVersion.takeIf { it in PersonDecision.AGREED_VERSIONS } ?: 5,
                    u.ownerIds,
                    s.excluded,
                    0L,
                    null,
                    true,
                ),
            )
            change {
                migration = decision
            }
            decision
        }
    }
    fun queuePersonRestriction(operation: String, peerId: String? = null, atMs: Long = System.currentTimeMillis()): Boolean {
        require(operation in setOf("stop-person", "stop-everyone", "stop-live-reading"))
        // Only "stop-everyone" may omit the peer; the other operations need a non-blank peer id.
        require(operation == "stop-everyone" || !peerId.isNullOrBlank())
        return change(false) {
            personOutbox = personOutbox + PendingPersonDecision(operation, peerId)
            // Pending restrictions are applied in the same change that queues them, so the outbox
            // and their effect are saved together.
            applyPendingRestrictions(this, atMs)
        }
    }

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
    internal fun dropPersonRestriction(sent: PendingPersonDecision, status: Int): Boolean =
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
    internal fun adopt(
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
                if (decision.universal == "stopped" || peer in saved.excluded || recordsElsewhere(saved, peer)) {
                    saved.records = closeOpen(saved.records, peer, atMs)
                    // A peer recorded elsewhere keeps its pending entry unless it is an agreement.
                    if (!recordsElsewhere(saved, peer) || saved.pending[peer]?.agreed == true) saved.pending = saved.pending - peer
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
            recordsElsewhere(saved, peerId)) return null
        // Records with a words version below 1 are never returned as current.
        return saved.records.lastOrNull { it.peerId == peerId && it.revokedAtMs == null && it.wordsVersion >= 1 }
    }

    /** True when the peer has an open record of wording version 1 or later. */
    fun canStopPerson(peerId: String): Boolean = read().any {
        it.peerId == peerId && it.revokedAtMs == null && it.wordsVersion >= 1
    }

    /** Full record history for a contact. */
    fun history(peerId: String): List<ConsentRecord> = read().filter { it.peerId == peerId }

    /**
     * Closes the peer's open records and appends a new agreement. Wording versions 5 and above are
     * also queued for sending.
     */
    fun agree(
        peerId: String,
        wordsVersion: Int = 3,
        atMs: Long,
    ): ConsentRecord = synchronized(lock) {
        // Every open record for the peer is closed before the new one is added, so at most one
        // record per peer stays open after this call.
        val closed = closeOpen(read(), peerId, atMs).toMutableList()
        val requestId = UUID.randomUUID().toString()
        // The owner is read before the new record is written, so it comes from the peer's previous
        // latest record, even a revoked one, and is null for a first agreement.
        val owner = read().lastOrNull { it.peerId == peerId }?.ownerId
        ConsentRecord(
            peerId = peerId,
            wordsVersion = wordsVersion,
            agreedAtMs = atMs,
            requestId = requestId,
            ownerId = owner,
        ).also { record ->
            // Versions 5 and above go through change so the agreement is queued for sending in the
            // same update; lower versions are only written locally.
            if (wordsVersion >= 5) change {
                records = closed + record
                queue(this, peerId, newAgreement = true)
            } else {
                closed += record
                write(closed, peerId, newAgreement = true)
            }
        }
    }

    /** Replaces a live-reading agreement with the matching wording version that no longer allows live reading. */
    fun withdrawLiveReading(peerId: String, atMs: Long): ConsentRecord? = synchronized(lock) {
        // Only agreements that allow live reading are replaced; otherwise null is returned and
        // nothing is written.
        current(peerId)?.takeIf { ConsentWords.allowsLiveReading(it.wordsVersion) }?.let {
            // agree takes the same lock again, which is allowed because JVM monitors are
            // reentrant. The mapping is 5 to 6, 3 to 4, and any other version to 1.
            agree(peerId, when (it.wordsVersion) {
                5 -> 6
                3 -> 4
                else -> 1
            }, atMs)
        }
    }

    /**
     * Records the server's agreement time on the matching local record. Matching on agreedAtMs keeps a late
     * result from touching a newer record for the same peer.
     */
    fun confirm(
        peerId: String,
        agreedAtMs: Long,
        serverAgreedAtMs: Long,
        expectedRequestId: String? = null,
    ): Boolean = synchronized(lock) {
        val all = read()
        val target = all.indexOfLast {
            it.peerId == peerId && it.agreedAtMs == agreedAtMs &&
                (expectedRequestId == null || it.requestId == expectedRequestId)
        }
        // Returns false when no record matches. Returns true without writing when the server time
        // is already stored, so a repeated confirm costs no write.
        target >= 0 && (all[target].serverAgreedAtMs == serverAgreedAtMs ||
            write(all.toMutableList().also { it[target] = it[target].copy(serverAgreedAtMs = serverAgreedAtMs) }, peerId))
    }

    /** Remembers the server's exact agreement only for the identical unrevoked local record the caller expected. */
    fun remember(expected: ConsentRecord, server: PeerConsent?) = synchronized(lock) {
        // Any mismatch with the expected record returns without a write. This covers a missing,
        // unagreed or revoked server answer, a different version, a missing agreement id, or a
        // different request id.
        if (server?.agreed != true || server.revokedAtMs != null ||
            server.version != expected.wordsVersion || server.agreementId == null ||
            server.requestId != expected.requestId
        ) return@synchronized
        val all = read()
        val target = all.indexOfLast {
            it.peerId == expected.peerId && it.revokedAtMs == null &&
                it.agreedAtMs == expected.agreedAtMs && it.requestId == expected.requestId
        }
        if (target >= 0 && all[target].agreementId != server.agreementId) {
            write(all.toMutableList().also { it[target] = it[target].copy(agreementId = server.agreementId) }, expected.peerId)
        }
    }

    /** Closes the peer's open records with a durable write and reports whether it succeeded. */
    fun revoke(peerId: String, atMs: Long): Boolean = synchronized(lock) {
        write(closeOpen(read(), peerId, atMs), peerId, withdrawal = true)
    }

    /** Closes the peer's open records only if its revision still matches the one the caller evaluated. */
    fun closeIfUnchanged(
        peerId: String,
        atMs: Long,
        expected: Long,
    ): Boolean = synchronized(lock) {
        // A revision that changed since the caller looked means someone else touched the peer's
        // records, so nothing is closed.
        if (load().revisions[peerId] ?: 0L != expected) return@synchronized false
        write(closeOpen(read(), peerId, atMs), peerId, withdrawal = true)
        true
    }

    /** Retries failed saves: the pending view while any stop is held, otherwise the store's pending writes. */
    fun retrySaves(): Boolean {
        if (synchronized(viewLock) { stops.isNotEmpty() }) {
            // This blocks until the persister has run persistView. An exception, including
            // interruption, is reported as false.
            return try { persister.submit(Callable { persistView() }).get() } catch (_: Exception) { false }
        }
        return kv.retryPending()
    }

    /** Removes every consent record. */
    fun clear(): Boolean = synchronized(lock) {
        write(emptyList(), null)
    }

    private fun closeOpen(records: List<ConsentRecord>, peerId: String, atMs: Long): List<ConsentRecord> = records.map {
        if (it.peerId == peerId && it.revokedAtMs == null) it.copy(revokedAtMs = atMs) else it
    }

    /** Change counter for the peer's records; 0 when none is stored. */
    fun revision(peerId: String): Long = load().revisions[peerId] ?: 0L

    /** Counter for the peer's agreements; 0 when none is stored. */
    fun agreementGeneration(peerId: String): Long = load().agreements[peerId] ?: 0L

    /**
     * Applies a server read of the peer's consent, unless the agreement generation changed since the read was
     * requested. Returns the resulting current record and the action still to be taken, if any.
     */
    fun reconcileRead(
        peerId: String,
        askedGeneration: Long,
        serverMine: PeerConsent?,
        atMs: Long,
        askedHadAgreement: Boolean = false,
        serverNow: Double? = null,
    ): Pair<ConsentRecord?, ConsentReconcile.Action?> = synchronized(lock) {
        val local = current(peerId)
        // A stale read is ignored.
        if (agreementGeneration(peerId) != askedGeneration || askedHadAgreement && local == null) return local to null
        if (serverMine != null && (!serverMine.agreed || serverMine.revokedAtMs != null) &&
            (local != null || universalManaged)
        ) {
            // A server close for everyone is ignored while the local stop for everyone already
            // holds.
            if (serverMine.closeReason == "everyone" && stoppedForEveryone) return local to null
            // A call close is applied only when it is not older than the local state. An earlier
            // close must not undo a newer local agreement.
            if (serverMine.closeReason != "call" ||
                !ConsentReconcile.isEarlierCallClose(serverMine, local, serverNow, atMs)
            ) {
                change(false) {
                    records = closeOpen(records, peerId, atMs)
                    // A call close only pauses calls; any other reason excludes the peer and
                    // removes it from restored.
                    if (serverMine.closeReason == "call") pausedCalls = pausedCalls + peerId
                    else {
                        excluded = excluded + peerId
                        learnedExclusions = learnedExclusions + peerId
                        restored = restored - peerId
                    }
                    // Only a pending agreement is dropped; a pending revocation stays queued.
                    pending[peerId]?.takeIf { it.agreed }?.let { pending = pending - peerId }
                    // Bumping the revision makes any closeIfUnchanged call prepared before this
                    // one fail.
                    revisions = revisions + (peerId to (revisions[peerId] ?: 0L) + 1)
                }
                return null to null
            }
        }
        if (!canProject(peerId) || stoppedForEveryone || peerId in excludedPeers) {
            return local to null
        }
        // The server holds a version 4 or 6 agreement while the local one still allows live reading:
        // adopt the server's agreement.
        if (local != null && serverMine?.agreed == true && serverMine.revokedAtMs == null &&
            serverMine.version in setOf(4, 6) &&
            ConsentWords.allowsLiveReading(local.wordsVersion)
        ) {
            change(false) {
                records = closeOpen(records, peerId, atMs) +
                    ConsentRecord(
                        peerId = peerId,
                        wordsVersion = serverMine.version,
                        agreedAtMs = atMs,
                        serverAgreedAtMs = serverMine.agreedAtMs ?: serverMine.atMs,
                        agreementId = serverMine.agreementId,
                        requestId = serverMine.requestId,
                        ownerId = local.ownerId,
                    )
                revisions = revisions + (peerId to (revisions[peerId] ?: 0L) + 1)
                // Bumping the agreement generation makes reads already in flight stale, so they
                // are ignored in the check above.
                agreements = agreements + (peerId to (agreements[peerId] ?: 0L) + 1)
                // A pending agreement is dropped because the server's agreement now replaces it.
                pending[peerId]?.takeIf { it.agreed }?.let {
                    pending = pending - peerId
                }
            }
            // Returns with no action because the server's agreement has been adopted.
            return current(peerId) to null
        }
        // A recorded failure for this peer keeps the local record as it is.
        if (local != null && load().failures.containsKey(peerId)) return local to null
        val action = ConsentReconcile.action(local, serverMine, personDecision, serverNow, atMs)
        if (action == null && local != null) {
            // The server's agreement time is recorded only once, while the local record has none.
            if (local.serverAgreedAtMs == null && serverMine?.agreed == true && serverMine.revokedAtMs == null) {
                // Passing the local requestId keeps the confirm from landing on a different record
                // with the same agreedAtMs.
                serverMine.agreedAtMs?.let { confirm(peerId, local.agreedAtMs, it, local.requestId) }
            }
            remember(local, serverMine)
        }
        current(peerId) to action
    }

    /** True once any universal decision has been stored. */
    val universalManaged: Boolean
        get() = load().universal.isNotEmpty()

    /** True unless version 8 was deferred or the latest universal decision already settles the question. */
    val shouldAskUniversal: Boolean
        get() {
            val saved = load()
            // Example: deferred 8 gives false. A decision at version 0 gives true. An open
            // decision at 7 gives true. A revoked decision at 7 gives false. An open decision at 8
            // gives false.
            if (saved.deferredVersion == 8) return false
            val decision = saved.universal.lastOrNull()
            return decision == null || decision.wordsVersion == 0 ||
                decision.revokedAtMs == null && decision.wordsVersion < 8
        }

    /**
     * Whether Home should prompt: the universal question is open, or some owned, non-excluded peer has no open
     * record for its owner and that owner is not covered by the latest universal decision.
     */
    fun shouldAskOnHome(people: List<Person>, me: Person): Boolean {
        // Until a person read has succeeded, ownership data is not relied on and Home never
        // prompts.
        if (!personReadSucceeded) return false
        if (ConsentWords.universalOwner(me, people, archive) == null) return false
        if (shouldAskUniversal) return true
        val saved = load()
        val decision = saved.universal.lastOrNull()
        // Per-peer prompting applies only while the latest universal decision is open and version
        // 8 is not deferred.
        if (saved.deferredVersion != 8 && decision != null && decision.revokedAtMs == null) {
            return people.any { person ->
                val owner = owner(saved, me, person)
                owner != null && person.id !in saved.excluded &&
                    saved.records.none {
                        // A record counts only if it is open and belongs to the same owner that
                        // the peer now resolves to.
                        it.peerId == person.id && it.revokedAtMs == null && it.ownerId == owner.id
                    } &&
                    owner.id !in decision.ownerIds
            }
        }
        return false
    }

    val hasRequiredAgreement: Boolean
        get() = load().requiredAgreement()

    // The latest universal decision is open and carries a calling version, and version 7 is not deferred.
    private fun Saved.requiredAgreement(): Boolean {
        if (deferredVersion == 7) return false
        val decision = universal.lastOrNull() ?: return false
        // A revoked decision never grants calling, whatever its version.
        return decision.wordsVersion in PersonDecision.CALLING_VERSIONS && decision.revokedAtMs == null
    }

    fun canCall(peer: Person, me: Person): Boolean {
        val saved = load()
        val owner = owner(saved, me, peer) ?: return false
        // With no current record for the peer, or no owner, calling is refused.
        val record = currentRecord(saved, peer.id) ?: return false
        return record.wordsVersion in PersonDecision.CALLING_VERSIONS &&
            record.ownerId == owner.id && saved.requiredAgreement() &&
            peer.id !in saved.excluded && peer.id !in saved.pausedCalls
    }

    fun canDeliverCapture(peer: Person, me: Person, ownerId: String): Boolean {
        val saved = load()
        // The latest universal decision must cover exactly this one owner; a set with more owners
        // does not qualify.
        return owner(saved, me, peer)?.id == ownerId && saved.requiredAgreement() &&
            saved.universal.lastOrNull()?.ownerIds == setOf(ownerId) &&
            peer.id !in saved.excluded && peer.id !in saved.pausedCalls
    }

    /** Returns the latest universal decision while it is still active. */
    val agreementForReview: UniversalDecision?
        get() = load().universal.lastOrNull()?.takeUnless { it.revokedAtMs != null }

    /** Attaches the shown words to the active universal decision of the given version. */
    fun rememberAgreementSheet(sheet: ConsentWords.Sheet, version: Int): Boolean = change {
        // check throws IllegalStateException when the version differs or the decision is revoked;
        // the Boolean comes from change.
        val current = universal.lastOrNull()
        check(current?.wordsVersion == version && current.revokedAtMs == null)
        universal = universal.dropLast(1) + universal.last().copy(sheet = sheet)
    }

    fun deferUniversal(): Boolean = change { deferredVersion = 8 }

    /** Records a universal agreement for a single selected owner. */
    fun agreeUniversally(
        people: List<Person>,
        me: Person,
        wordsVersion: Int,
        declined: Set<String> = emptySet(),
        agreeingWith: String? = null,
        ownerIds: Set<String>? = null,
        restoreEveryone: Boolean = false,
        atMs: Long = System.currentTimeMillis(),
    ) {
        if (wordsVersion !in PersonDecision.AGREED_VERSIONS) {
            throw IllegalStateException("Couldn't save your choice. Please try again.")
        }
        val owners = ConsentWords.universalOwners(me, people, archive)
        val selected = ownerIds ?: owners.mapTo(mutableSetOf(), Person::id)
        // A selection of two or more ids, or one whose owner has a blank name, gives null and is
        // rejected below.
        val selectedPerson = selected.singleOrNull()?.let { id ->
            owners.firstOrNull { it.id == id && it.name.isNotBlank() }
        }
        // Validate before persisting so partial state cannot be authorised.
        if (selected.size != 1 || selectedPerson == null) {
            throw IllegalStateException("Couldn't save your choice. Please try again.")
        }
        change {
            if (restoreEveryone && !canRestoreEveryone(this)) {
                throw IllegalStateException("Couldn't save your choice. Please try again.")
            }
            // A new generation begins when there is no decision yet or the last one is revoked;
            // otherwise paused calls carry over.
            if (universal.isEmpty() || universal.last().revokedAtMs != null) {
                // A new universal generation starts with no paused calls.
                pausedCalls = emptySet()
            }
            // Declined people stay excluded unless they were restored.
            excluded = excluded + (declined - restored)
            if (restoreEveryone) {
                // Restoring moves everyone excluded or declined into restored, so the exclusion
                // step above cannot block them later.
                restored = restored + excluded + declined
                excluded = emptySet()
                pausedCalls = emptySet()
            }
            if (agreeingWith != null) {
                val ownedBySelected = people.any { peer ->
                    peer.id == agreeingWith &&
                        (ConsentWords.ownerPerson(me, peer) ?: personDecision?.archive)?.id in selected
                }
                if (!ownedBySelected) {
                    throw IllegalStateException("Calls with this person can't be recorded.")
                }
                excluded = excluded - agreeingWith
                pausedCalls = pausedCalls - agreeingWith
                restored = restored + agreeingWith
            }
            // Only the last decision can be open, so at most one is revoked here before the new
            // one is appended, always with the same atMs.
            universal = universal.mapIndexed { index, decision ->
                if (index == universal.lastIndex && decision.revokedAtMs == null) {
                    decision.copy(revokedAtMs = atMs)
                } else {
                    decision
                }
            } + UniversalDecision(selected, wordsVersion, atMs)
            deferredVersion = null
            // includeFailures lets peers in failures be projected again during an explicit
            // agreement; applyUniversal leaves them out.
            project(people, me, atMs, includeFailures = true)
            // This runs after projection, so a peer left without an open record (paused, unable to
            // project, or owned by someone else) throws inside change.
            if (agreeingWith != null &&
                records.none { it.peerId == agreeingWith && it.revokedAtMs == null }
            ) {
                throw IllegalStateException("Calls with this person can't be recorded.")
            }
        }
    }

    /** Applies the active universal decision to the given people. */
    fun applyUniversal(
        people: List<Person>,
        me: Person,
        declined: Set<String> = emptySet(),
        atMs: Long = System.currentTimeMillis(),
    ): Boolean = change {
        // Owner changes are checked before the early return, so they close records even when no
        // decision is active.
        invalidateChangedOwners(people, me, atMs)
        val decision = universal.lastOrNull()?.takeIf { it.revokedAtMs == null } ?: return@change
        // Declined people are excluded only under non-calling words; under calling versions the
        // declined set is ignored.
        if (decision.wordsVersion !in PersonDecision.CALLING_VERSIONS) {
            excluded = excluded + (declined - restored)
        }
        // Close the open records of excluded people.
        excluded.forEach { id ->
            if (records.any { it.peerId == id && it.revokedAtMs == null }) {
                records = closeOpen(records, id, atMs)
                queue(this, id, false)
            }
        }
        project(people, me, atMs)
    }

    // True when the peer's latest record is version 4 or 6, or a version-1 record
    // following an earlier one that allowed live reading.
    private fun Saved.recordingOnly(id: String): Boolean {
        val peer = records.filter { it.peerId == id }
        val last = peer.lastOrNull() ?: return false
        // Versions 4 and 6 are treated as recording-only no matter what came before.
        if (last.wordsVersion in setOf(4, 6)) return true
        // For example, records with versions 2 then 1 return true if version 2 allows live
        // reading.
        return last.wordsVersion == 1 &&
            peer.dropLast(1).any { ConsentWords.allowsLiveReading(it.wordsVersion) }
    }

    /**
     * Closes open records whose owner no longer matches the owner derived
     * for that person now.
     */
    private fun Saved.invalidateChangedOwners(
        people: List<Person>,
        me: Person,
        atMs: Long,
    ) {
        people.distinctBy(Person::id).forEach { person ->
            val record = records.lastOrNull {
                it.peerId == person.id && it.revokedAtMs == null
            } ?: return@forEach
            val currentOwner =
                ConsentWords.universalOwners(me, listOf(person), personDecision?.archive).firstOrNull()
            // Without a derived owner, a board archive leaves the record as it is.
            if (currentOwner == null && boardArchive(this) != null) return@forEach
            // Only records of version 5 or higher carry an owner to compare; older open records
            // stay open even when the owner changes.
            if (record.wordsVersion >= 5 && record.ownerId != currentOwner?.id) {
                records = closeOpen(records, person.id, atMs)
                ownerReview = ownerReview + person.id
                queue(this, person.id, newAgreement = false)
            }
        }
    }

    /**
     * Reconciles the current call-list owners with the current Global Decision.
     */
    private fun Saved.project(
        people: List<Person>,
        me: Person,
        atMs: Long,
        includeFailures: Boolean = false,
    ) {
        // Nothing is projected without a usable person decision.
        if (!hasUsablePersonDecision(this)) return
        // Skip while a stop-everyone is still pending.
        if (personOutbox.any { it.operation == "stop-everyone" }) return
        // Only project when the person decision agreed universally.
        if (personDecision != null &&
            personDecision?.universal != "agreed"
        ) return
        val decision = universal.lastOrNull()?.takeIf { it.revokedAtMs == null }
            ?: return
        people.distinctBy(Person::id).forEach { person ->
            val owner = owner(this, me, person) ?: return@forEach
            val id = person.id
            if (!canProject(id) || owner.id !in decision.ownerIds ||
                id in excluded || id in pausedCalls
            ) return@forEach
            if (!includeFailures && id in failures) return@forEach
            // Only words outside CALLING_VERSIONS can be swapped: a peer whose latest record is
            // recording-only gets version 6 instead of the decision's version.
            val wordsVersion = if (
                decision.wordsVersion in PersonDecision.CALLING_VERSIONS || !recordingOnly(id)
            ) decision.wordsVersion else 6
            val currentRecord = records.lastOrNull { it.peerId == id && it.revokedAtMs == null }
            // Keep the open record when it already matches this owner and these words.
            if (currentRecord?.ownerId == owner.id &&
                (id !in failures) && (
                currentRecord.wordsVersion == wordsVersion ||
                    (currentRecord.agreementId != null &&
                        currentRecord.wordsVersion in setOf(7, 8) &&
                        wordsVersion in setOf(7, 8)
                    )
                )
            ) return@forEach
            // closeOpen runs first, so each peer has at most one open record after projection.
            records = closeOpen(records, id, atMs) + ConsentRecord(
                peerId = id,
                wordsVersion = wordsVersion,
                agreedAtMs = atMs,
                agreementId = UUID.randomUUID().toString(),
                ownerId = owner.id,
            )
            ownerReview = ownerReview - id
            queue(this, id, newAgreement = true)
        }
    }

    /** Closes every open record and revokes the active universal decision. */
    fun stopEveryone(atMs: Long = System.currentTimeMillis()): Boolean = change(false) {
        // The set keeps each peer once, so each peer is closed and queued a single time.
        val peers = records.filter { it.revokedAtMs == null }.map { it.peerId }.toSet()
        peers.forEach { id ->
            records = closeOpen(records, id, atMs)
            queue(this, id, newAgreement = false)
        }
        // With an empty list, the stored decision has no owners and is revoked when it is made, so
        // a later agreement starts a new generation.
        universal = if (universal.isEmpty()) {
            // With no universal decision yet, store an already revoked one.
            listOf(UniversalDecision(emptySet(), 8, atMs, atMs))
        } else {
            universal.dropLast(1) + universal.last().copy(revokedAtMs = atMs)
        }
        // This matches deferUniversal, so stopping also defers the universal prompt.
        deferredVersion = 8
    }

    // True once the latest "everyone" decision with a real version (wordsVersion > 0) has been revoked.
    val stoppedForEveryone: Boolean
        get() = load().universal.lastOrNull()?.let { it.wordsVersion > 0 && it.revokedAtMs != null } == true

    // Whether this call should get the in-call prompt.
    fun shouldAskInCall(peer: Person, me: Person, declined: Boolean): Boolean {
        // A failed or in-flight roster read must not turn a stored agree into an ask dialog here.
        if (!personReadSucceeded) return false
        var saved = load()
        // Without a call owner the archived person decision is used; with neither there is no one
        // to ask about.
        val person = callOwner(saved, me, peer) ?: saved.personDecision?.archive ?: return false
        if (person.name.isBlank()) return false
        // The device user opted this contact out: never offer recording again.
        if (peer.id in saved.excluded) return false
        // After a decline, never re-prompt until the user explicitly allows.
        if (declined && peer.id !in saved.restored) return false
        // Stopped for everyone: no prompt.
        if (stoppedForEveryone) return false
        // Owner review pending: always ask.
        if (peer.id in saved.ownerReview) return true
        // The latest record for this peer governs.
        when (val currentRecord = saved.records.lastOrNull { it.peerId == peer.id }) {
            // No record for this peer: the everyone decision below decides.
            null -> {}
            else -> return currentRecord.wordsVersion >= PERSON_VERSION &&
                currentRecord.revokedAtMs == null &&
                currentRecord.ownerId != person.id
        }
        // Otherwise ask unless the latest everyone decision is in force and covers this owner.
        val everyone = saved.universal.lastOrNull()
        // Asking is the default; only an unrevoked everyone decision naming this owner suppresses
        // it.
        return everyone == null || everyone.revokedAtMs != null || person.id !in everyone.ownerIds
    }

    // Whether the everyone decision is in force and there are excluded peers to restore.
    val canAgreeAgainEveryone: Boolean get() = canRestoreEveryone(load())

    private fun canRestoreEveryone(saved: Saved): Boolean {
        val current = saved.universal.lastOrNull() ?: return false
        return current.wordsVersion in PersonDecision.AGREED_VERSIONS &&
            current.revokedAtMs == null && saved.excluded.isNotEmpty()
    }

    // Whether recording can be restored for this peer: the everyone decision is in force, the peer was
    // stopped here or has records elsewhere, and the peer's owner is covered by that decision.
    fun canAgreeAgain(peer: Person, me: Person): Boolean = canRestore(load(), peer, me)

    private fun canRestore(saved: Saved, peer: Person, me: Person): Boolean {
        val current = saved.universal.lastOrNull() ?: return false
        if (current.revokedAtMs != null || current.wordsVersion !in PersonDecision.AGREED_VERSIONS) return false
        val stopped = saved.excluded.contains(peer.id) || recordsElsewhere(saved, peer.id)
        return stopped && owner(saved, me, peer)?.id in current.ownerIds
    }

    // Record a decision for one person. [wordsVersion] is what this contact's call prompt showed, and
    // [ownerIds] are the owner candidates those words named. Throws when the peer's owner is not among
    // them or recording can't be restored for this peer.
    fun agreeForPerson(
        peer: Person,
        me: Person,
        wordsVersion: Int,
        ownerIds: Set<String>,
        atMs: Long = System.currentTimeMillis(),
    ): Boolean = change {
        val person = owner(it, me, peer)
        // canRestore is checked on the same snapshot being changed, so the decision and the write
        // cannot disagree.
        check(wordsVersion in PersonDecision.AGREED_VERSIONS && person != null &&
            person.id in ownerIds && canRestore(it, peer, me)) {
            "Calls with this person can't be recorded."
        }
        it.excluded = it.excluded - peer.id
        it.ownerReview = it.ownerReview - peer.id
        it.pausedCalls = it.pausedCalls - peer.id
        it.restored = it.restored + peer.id
        // Recording-only peers get wording version 6 instead of the shown version.
        val nextVersion = if (it.recordingOnly(peer.id)) 6 else wordsVersion
        // Any open record for the peer is closed at atMs before the new one is added, leaving at
        // most one open record per peer.
        it.records = closeOpen(it.records, peer.id, atMs) + ConsentRecord(
            peer.id,
            nextVersion,
            atMs,
            requestId = java.util.UUID.randomUUID().toString(),
            ownerId = person.id,
        )
        // Queue the new agreement for sending.
        queue(it, peer.id, newAgreement = true)
    }

    // A real call lifts the pause for this peer and re-projects its consent state.
    fun beginCall(
        peer: Person,
        me: Person,
        atMs: Long = System.currentTimeMillis(),
    ): Boolean = change {
        // Owners are re-checked before the pause is lifted so projection works from the current
        // owner.
        invalidateChangedOwners(listOf(peer), me, atMs)
        it.pausedCalls = it.pausedCalls - peer.id
        project(listOf(peer), me, atMs)
    }

    // The user opted this contact out: close any open record and queue the change.
    fun exclude(peerId: String, atMs: Long = System.currentTimeMillis()): Boolean =
        change(false) {
            // Exclusion also removes the peer from restored, so a later decline is again final
            // until the user allows.
            it.excluded = it.excluded + peerId
            it.restored = it.restored - peerId
            it.records = closeOpen(it.records, peerId, atMs)
            // Queued even when no record was open, so the opt-out itself is sent.
            queue(it, peerId)
        }

    fun clearFailure(peerId: String): Boolean = change(false) {
        it.failures = it.failures - peerId
        it.failureDetails = it.failureDetails - peerId
    }

    val excludedPeers: Set<String> get() = load().excluded

    val pendingConsent: List<PendingConsent>
        get() = load().pending.values.sortedWith(ConsentStorePendingConsentComparator<PendingConsent>())

    val consentFailures: Map<String, String> get() = load().failures
    val consentDiagnostics: Map<String, String> get() = load().failureDetails

    // Queues the peer again only while [expected] is still its open record and nothing is failed or pending.
    fun queueCurrent(expected: ConsentRecord): Boolean = change {
        val current = it.records.lastOrNull { record ->
            record.peerId == expected.peerId && record.revokedAtMs == null
        }
        // Both requestId and agreedAtMs must match, so a record closed and replaced since
        // [expected] was read is not re-queued.
        if (current?.requestId == expected.requestId && current != null &&
            current.agreedAtMs == expected.agreedAtMs &&
            expected.peerId !in it.failures &&
            expected.peerId !in it.pending
        ) queue(it, expected.peerId)
    }

    // Success clears the pending op if it is unchanged.
    fun acknowledgeConsent(sent: PendingConsent): Boolean = change(false) {
        // A mismatched revision means the user acted again after this send started; the newer
        // pending op must stay.
        if (it.pending[sent.peerId]?.revision == sent.revision) it.pending -= sent.peerId
    }

    fun failConsent(
        sent: PendingConsent,
        reason: String,
        detail: String? = null,
    ): Boolean = change(false) {
        // Same revision rule as acknowledgement: a stale failure must not drop a newer pending op
        // or mark it failed.
        if (it.pending[sent.peerId]?.revision == sent.revision) {
            it.pending = it.pending - sent.peerId
            it.failures = it.failures + (sent.peerId to reason)
            detail?.let { line -> it.failureDetails = it.failureDetails + (sent.peerId to line) }
        }
    }

    private fun queue(saved: Saved, id: String, newAgreement: Boolean = false) {
        val record = saved.records.lastOrNull { it.peerId == id }
        // Each queue bumps the peer's revision, so an acknowledgement or failure for an older
        // attempt no longer matches and is ignored.
        saved.revisions = saved.revisions + (id to (saved.revisions[id] ?: 0L) + 1)
        // Counts new agreements per peer.
        if (newAgreement) saved.agreements = saved.agreements + (id to (saved.agreements[id] ?: 0L) + 1)
        saved.failures = saved.failures - id
        saved.failureDetails = saved.failureDetails - id
        // Latest user action wins the row; revision decides whether an attempt is still current.
        saved.pending = saved.pending + (id to PendingConsent(
            id,
            record != null && record.revokedAtMs == null,
            record?.wordsVersion ?: PERSON_VERSION,
            record,
            java.util.UUID.randomUUID().toString(),
        ))
    }

    // The whole load/modify/put runs under one monitor. Durable callers get an exception when the
    // save fails; the others get false.
    private fun change(durable: Boolean = true, body: Saved.(Saved) -> Unit): Boolean =
        synchronized(lock) { commit(durable) { it.also { s -> s.body(s) } } }

    // Applies [compute] to a copy of the view, publishes the result and then saves it. When a durable
    // change grants something, readers see the owner-closed frame until the save succeeds; changes
    // queued in [replay] meanwhile are applied on top of the final frame.
    private fun commit(throwOnFailure: Boolean, compute: (Saved) -> Saved): Boolean {
        // load is called for its side effect of filling view; the view!! below relies on it.
        load()
        var wrote = false
        val before: Saved
        val next: Saved
        val afterFinished: Boolean
        synchronized(viewLock) {
            before = view!!.copy()
            next = compute(before.copy())
            // An unchanged result returns true without touching storage, so a no-op change never
            // bumps the replay state or writes to disk.
            if (next == before) return true
            // Only durable changes that grant something are held back: readers keep seeing the
            // owner-closed frame until the save has succeeded.
            afterFinished = throwOnFailure && grants(before, next)
            // While inflight is set, changes queued in replay are applied on top of whichever
            // frame is published once the save finishes.
            inflight = true
            replay.clear()
            // Publishing happens before the disk write, so readers under viewLock never wait on
            // I/O.
            publish(if (afterFinished) ownerClosures(before, next) else next)
        }
        try {
            // The encoded value is next, not the published frame; storage holds the full result
            // even when readers see the closed one.
            wrote = kv.put(KEY, encode(next))
        } catch (e: Exception) {
            // A failed save is handled like put() returning false.
        }
        synchronized(viewLock) {
            inflight = false
            when {
                wrote && afterFinished -> {
                    val settled = next.copy()
                    // Queued changes run on a fresh copy of next so they land on the final frame
                    // rather than on the owner-closed one.
                    replay.forEach { it(settled) }
                    publish(settled)
                }
                wrote -> {}
                // A failed durable save that granted nothing falls back to the owner-closed frame,
                // and queued changes are replayed onto it one publish at a time; a failed granting
                // save keeps the closed frame it already published.
                throwOnFailure || afterFinished -> if (!afterFinished) {
                    publish(ownerClosures(before, next))
                    replay.forEach { operation -> publish(view!!.copy().also(operation)) }
                }
                else -> {}
            }
            // Replay entries belong to a single commit and must not leak into the next one.
            replay.clear()
        }
        // After a failed durable save, rewrite storage from the published state.
        if (!wrote && (throwOnFailure || afterFinished)) {
            try {
                // Storage is rewritten from the published snapshot so disk matches what readers
                // were shown after the failed write; a second failure is ignored here and surfaces
                // through the error below.
                kv.put(KEY, encode(snapshot().first))
            } catch (e: Exception) {
            }
        }
        if (!wrote && throwOnFailure) error("Couldn't save your choice. Please try again.")
        return wrote
    }

    /**
     * Carries owner-side closures from `next` into a copy of `before`: a dropped or changed board
     * archive, and newly reviewed peers whose grant was revoked.
     */
    private fun ownerClosures(before: Saved, next: Saved): Saved {
        val saved = before.copy()
        val previous = before.personDecision?.archive
        val archive = next.personDecision?.archive
        if (previous != null && archive == null)
            saved.personDecision = saved.personDecision?.copy(archive = null)
        if (archive != null && archive.id != boardArchive(before)?.id) {
            saved.personDecision = saved.personDecision?.copy(archive = archive)
            saved.retainedArchive = archive
        }
        // Only peers that are newly under owner review in next are handled; a peer with no revoked
        // record there is skipped.
        for (peer in next.ownerReview - before.ownerReview) {
            val closing = next.records.lastOrNull { it.peerId == peer && it.revokedAtMs != null } ?: continue
            // Uses the revoke time of the last revoked record for that peer in next.
            saved.records = closeOpen(saved.records, peer, closing.revokedAtMs!!)
            saved.ownerReview = saved.ownerReview + peer
            queue(saved, peer)
        }
        return saved
    }

    private fun grants(before: Saved, after: Saved): Boolean {
        fun open(s: Saved): Set<List<Any?>> =
            s.records.filter { it.revokedAtMs == null && it.wordsVersion >= 1 }
                .map { listOf(it.peerId, it.agreedAtMs, it.requestId, it.wordsVersion, it.ownerId) }
                .toSet()

        fun agreed(s: Saved): UniversalDecision? =
            s.universal.lastOrNull()?.takeIf { it.revokedAtMs == null && it.wordsVersion > 0 }

        // Any open grant in after that is not in before, on words version 1 or later, counts as a
        // new grant.
        if ((open(after) - open(before)).isNotEmpty()) return true
        // Identical grants can still carry a fresher agreement.
        val latest = agreed(after)
        if (latest != null) {
            val prior = agreed(before)
            // A change in words version, owners or agreement time counts as a fresher agreement
            // even when the grant rows are unchanged.
            if (prior == null || prior.wordsVersion != latest.wordsVersion || prior.ownerIds != latest.ownerIds
                || prior.agreedAtMs != latest.agreedAtMs) return true
        }
        // Removing a peer from an exclusion, pause or other-device set, setting a new archive, or
        // turning recording on here also counts as granting.
        return (before.excluded - after.excluded).isNotEmpty() ||
            (before.pausedCalls - after.pausedCalls).isNotEmpty() ||
            (before.otherDevicePeers - after.otherDevicePeers).isNotEmpty() ||
            (before.learnedExclusions - after.learnedExclusions).isNotEmpty() ||
            (after.personDecision?.archive != null &&
                after.personDecision?.archive != before.personDecision?.archive) ||
            (before.personDecision?.recordingOnThisDevice != true &&
                after.personDecision?.recordingOnThisDevice == true)
    }

    /** Closes grants still open under a pending stop, then publishes a copy as the view. */
    private fun publish(s: Saved) {
        if (stops.isNotEmpty()) for ((owner, stop) in stops) {
            val at = stop.first
            // Only grants agreed at or before the stop are closed; a grant agreed after the stop
            // stays open.
            if (s.records.any { it.peerId == owner && it.revokedAtMs == null && it.agreedAtMs <= at }) {
                s.records = s.records.map { record ->
                    if (record.peerId == owner && record.revokedAtMs == null && record.agreedAtMs <= at)
                        record.copy(revokedAtMs = at) else record
                }
            }
        }
        // The view gets its own copy, so later changes to the caller's object do not leak into
        // reads.
        view = s.copy()
    }

    private fun snapshot(): Pair<Saved, Long> = synchronized(viewLock) { view!!.copy() to stopSeq }

    fun revokeAsync(peerId: String, atMs: Long): Future<Boolean> {
        load()
        synchronized(viewLock) {
            // Works on a copy and swaps it in at the end, so readers never see a half-applied
            // revoke.
            val saved = view!!.copy()
            applyRevoke(saved, peerId, atMs)
            val seq = ++stopSeq
            // Keeps the later of the new and any earlier stop time for this peer, and always takes
            // the newest sequence number so a write that started earlier cannot clear it.
            stops[peerId] = maxOf(atMs, stops[peerId]?.first ?: atMs) to seq
            // The same revoke is recorded for replay so it can be applied again on top of whatever
            // the write in flight produces.
            if (inflight) replay.add { applyRevoke(this, peerId, atMs) }
            view = saved.copy()
        }
        return persister.submit(Callable { persistView() })
    }

    private fun applyRevoke(s: Saved, peerId: String, atMs: Long) {
        s.records = closeOpen(s.records, peerId, atMs)
        queue(s, peerId)
        s.pausedCalls = s.pausedCalls + peerId
    }

    /** Writes the current view; once written, the stops it already covered are dropped. */
    private fun persistView(): Boolean = synchronized(lock) {
        // The sequence number is read together with the copy of the view, so it marks exactly
        // which revokes this write contains.
        val (saved, seq) = snapshot()
        val written = try {
            kv.put("consent.records", encode(saved))
        } catch (e: Exception) {
            false
        }
        if (written) synchronized(viewLock) {
            // Only stops made before the snapshot are dropped; a revoke made while this write was
            // running keeps its stop, so publish still closes that grant.
            stops.entries.removeAll { it.value.second <= seq }
        }
        written
    }

    private fun read(): List<ConsentRecord> = load().records

    private fun load(): Saved {
        // Double-checked start-up: the store is parsed at most once, and later calls skip the lock
        // once the view is set.
        val current = view ?: synchronized(initLock) { view ?: parse().also { view = it } }
        // Callers get a copy and may change it freely without touching the shared view.
        return current.copy()
    }

    private fun parse(): Saved {
        val raw = kv.get("consent.records") ?: return Saved()
        val root = Json.obj(raw)

        fun counts(key: String): Map<String, Long> =
            (root?.map(key) ?: emptyMap()).mapNotNull { (k, v) -> (v as? Number)?.let { k to it.toLong() } }.toMap()

        fun strings(key: String): Set<String> =
            (root?.get(key) as? List<*>).orEmpty().filterIsInstance<String>().toSet()

        fun messages(key: String): Map<String, String> =
            (root?.map(key) ?: emptyMap()).mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap()

        // When the stored value is not an object, it is read as a bare list of records.
        val rows = if (root != null) root["records"] as? List<*> else Json.list(raw)
        val records = rows.orEmpty().mapNotNull { recordFrom(it) }
        val universal = (root?.get("universal") as? List<*>).orEmpty().mapNotNull { row ->
            val m = row as? Map<String, Any?> ?: return@mapNotNull null
            UniversalDecision(
                (m["owners"] as? List<*>).orEmpty().filterIsInstance<String>().toSet(),
                m.long("v")?.toInt() ?: 0,
                m.long("at") ?: 0L,
                m.long("revoked"),
                m.map("sheet")?.let { ConsentWords.Sheet.from(it) },
            )
        }
        val pending = (root?.map("pending") ?: emptyMap()).mapNotNull { (peer, value) ->
            val m = value as? Map<String, Any?> ?: return@mapNotNull null
            val agreed = m.bool("agreed") ?: false
            // A pending entry without a version is read as version 5.
            val version = m.long("v")?.toInt() ?: 5
            val record = recordFrom(m["record"])
            // A pending entry without a revision is dropped.
            val revision = m.str("revision") ?: return@mapNotNull null
            peer to PendingConsent(peer, agreed, version, record, revision)
        }.toMap()
        val deferredVersion = root?.long("deferredVersion")?.toInt()
        val personDecision = root?.map("personDecision")?.let { PersonDecision.from(it) }
        val personOutbox = (root?.get("personOutbox") as? List<*>).orEmpty()
            .map { PendingPersonDecision.from(it as Map<String, Any?>) }
        val migration = root?.map("migration")?.let { PendingMigration.from(it) }
        val retainedArchive = PersonDecision.archiveFrom(root?.get("retainedArchive"))
        val wordsUpgradeOffer = root?.map("wordsUpgradeOffer")?.let { WordsUpgradeOffer.from(it) }
        val wordsUpgrade = root?.map("wordsUpgrade")?.let { PendingWordsUpgrade.from(it) }
        val saved = Saved(
            counts("rev"), records, counts("agreements"), universal, strings("excluded"), pending,
            deferredVersion, strings("pausedCalls"), strings("restored"), messages("failures"),
            messages("failureDetails"), strings("ownerReview"), personDecision, personOutbox, migration,
            strings("learnedExclusions"), strings("otherDevicePeers"), retainedArchive, wordsUpgradeOffer,
            wordsUpgrade,
        )
        // A deferred version 8 is dropped when the latest universal decision is on version 7.
        if (saved.deferredVersion == 8 && saved.universal.lastOrNull()?.wordsVersion == 7)
            // For example, a deferred version 8 with a latest universal decision on version 7 is
            // cleared here.
            saved.deferredVersion = null
        return saved
    }

    /** A consent entry for one peer kept in the pending map of the saved state. */
    data class PendingConsent(
        val peerId: String,
        val agreed: Boolean,
        val version: Int,
        val record: ConsentRecord?,
        val revision: String,
    )


    /**
     * Entries whose key is not a string or whose value is not a number are dropped; numbers are
     * narrowed with toLong, so 3.9 is stored as 3.
     */
    private fun parseCounts(m: Map<String, Any?>?, key: String): Map<String, Long> =
        ((m?.get(key) as? Map<*, *>) ?: emptyMap<Any, Any>()).entries.mapNotNull { (k, v) ->
            val s = k as? String
            val n = v as? Number
            if (s != null && n != null) s to n.toLong() else null
        }.toMap()

    private fun parseStrings(m: Map<String, Any?>?, key: String): Set<String> =
        (((m?.get(key) as? List<*>) ?: emptyList<String>()).filterIsInstance<String>()).toSet()

    private fun parseMessages(m: Map<String, Any?>?, key: String): Map<String, String> =
        ((m?.let { map(it, key) } ?: emptyMap())).entries.mapNotNull { (peer, text) ->
            (text as? String)?.let { peer to it }
        }.toMap()

    private fun recordFrom(row: Any?): ConsentRecord? {
        // A row missing its peer, version or agreement time yields null instead of a partial
        // record; the other fields may be absent.
        val r = row as? Map<String, Any?> ?: return null
        return ConsentRecord(
            peerId = str(r, "peer") ?: return null,
            wordsVersion = (long_(r, "v") ?: return null).toInt(),
            agreedAtMs = (long_(r, "at") ?: return null),
            revokedAtMs = long_(r, "revoked"),
            serverAgreedAtMs = long_(r, "sat"),
            agreementId = str(r, "agreementId"),
            requestId = str(r, "requestId"),
            ownerId = str(r, "ownerId"),
        )
    }

    private fun recordTree(r: ConsentRecord) =
        linkedMapOf<String, Any?>(
            "peer" to r.peerId,
            "v" to r.wordsVersion,
            "at" to r.agreedAtMs,
            "revoked" to r.revokedAtMs,
            "sat" to r.serverAgreedAtMs,
            "agreementId" to r.agreementId,
            "requestId" to r.requestId,
            "ownerId" to r.ownerId,
        )

    private fun encode(s: Saved): String =
        MiniJson.encode(
            buildMap<String, Any?> {
                put("rev", s.revisions)
                put("agreements", s.agreements)
                put("records", s.records.map(::recordTree))
                put("universal", s.universal.map { decision ->
                    mapOf(
                        "owners" to decision.ownerIds.toList(),
                        "v" to decision.wordsVersion,
                        "at" to decision.agreedAtMs,
                        "revoked" to decision.revokedAtMs,
                        "sheet" to decision.sheet?.tree(),
                    )
                })
                put("excluded", s.excluded.toList())
                put("deferredVersion", s.deferredVersion)
                put("pausedCalls", s.pausedCalls.toList())
                put("restored", s.restored.toList())
                put("failures", s.failures)
                put("failureDetails", s.failureDetails)
                put("ownerReview", s.ownerReview.toList())
                put("personDecision", s.personDecision?.tree())
                put("personOutbox", s.personOutbox.map(PendingPersonDecision::tree))
                put("migration", s.migration?.tree())
                put("learnedExclusions", s.learnedExclusions.toList())
                put("otherDevicePeers", s.otherDevicePeers.toList())
                // The peer id is the map key, so it is not written again inside each entry.
                put("pending", s.pending.mapValues { (_, marker) ->
                    mapOf(
                        "agreed" to marker.agreed,
                        "v" to marker.version,
                        "record" to marker.record?.let(::recordTree),
                        "revision" to marker.revision,
                    )
                })
                // These keys are written only when set, unlike personDecision and migration, which
                // are always written, even as null.
                s.wordsUpgradeOffer?.let { put("wordsUpgradeOffer", it.tree()) }
                s.wordsUpgrade?.let { put("wordsUpgrade", it.tree()) }
                s.retainedArchive?.let {
                    put("retainedArchive", linkedMapOf("id" to it.id, "name" to it.name))
                }
            }
        )

    /**
     * Replaces the stored records and bumps the revision of [changed], or of every known peer when
     * it is null. New agreements and withdrawals are queued instead of bumped.
     */
    private fun write(
        all: List<ConsentRecord>,
        changed: String?,
        newAgreement: Boolean = false,
        withdrawal: Boolean = false,
    ): Boolean = commit(false) { given -> fill(given, all, changed, newAgreement, withdrawal) }

    private fun fill(
        s: Saved,
        all: List<ConsentRecord>,
        changed: String?,
        newAgreement: Boolean,
        withdrawal: Boolean,
    ): Saved {
        // With no peer named, every peer that has a revision or a stored record is touched, so a
        // peer known only from its records still gets its revision bumped.
        val touched = if (changed != null) setOf(changed) else s.revisions.keys + s.records.map { it.peerId }
        s.records = all
        for (peer in touched) {
            // A plain edit bumps the revision; a new agreement or a withdrawal is queued instead
            // and leaves the revision as it was.
            if (!newAgreement && !withdrawal) {
                // A peer with no revision yet starts at 0, so its first bump stores 1.
                s.revisions = s.revisions + (peer to (s.revisions[peer] ?: 0L) + 1L)
                val marker = s.pending[peer]
                if (marker != null) {
                    // Keep the pending entry pointing at the newest record of the same request.
                    val latest = all.lastOrNull { it.peerId == peer }
                    // The marker follows the peer's newest record only while both share a request
                    // id; a record from another request leaves the marker as it was. When the peer
                    // has no records left and the marker holds none, both ids are null and the
                    // marker's record is set to null.
                    if (latest?.requestId == marker.record?.requestId) {
                        s.pending = s.pending + (peer to marker.copy(record = latest))
                    }
                }
                continue
            }
            queue(s, peer, newAgreement)
        }
        // A withdrawal pauses calls only for a named peer; a withdrawal with no peer named adds
        // nothing to the paused set.
        if (withdrawal && changed != null) {
            s.pausedCalls = s.pausedCalls + changed
        }
        // Clearing every record resets all the state that hangs off them.
        if (changed == null && all.isEmpty()) {
            s.wordsUpgrade = null
            s.wordsUpgradeOffer = null
            s.universal = emptyList()
            s.excluded = emptySet()
            s.pending = emptyMap()
            s.deferredVersion = null
            s.pausedCalls = emptySet()
            s.restored = emptySet()
            s.failures = emptyMap()
            s.failureDetails = emptyMap()
            s.ownerReview = emptySet()
            s.personDecision = null
            s.personOutbox = emptyList()
            s.migration = null
            s.learnedExclusions = emptySet()
            s.otherDevicePeers = emptySet()
            s.retainedArchive = null
            // After the reset nothing is left to read, so the last read is marked as succeeded
            // with no unread peers.
            personReadSucceeded = true
            unreadPeers = emptySet()
        }
        return s
    }

    /** Terms version that universal decisions target. */
    val universalTargetVersion: Int
        get() = 8

    /** Snapshot of the store's saved state. */
    private data class Saved(
        var revisions: Map<String, Long> = emptyMap(),
        var records: List<ConsentRecord> = emptyList(),
        var agreements: Map<String, Long> = emptyMap(),
        var universal: List<UniversalDecision> = emptyList(),
        var excluded: Set<String> = emptySet(),
        var pending: Map<String, PendingConsent> = emptyMap(),
        var deferredVersion: Int? = null,
        var pausedCalls: Set<String> = emptySet(),
        var restored: Set<String> = emptySet(),
        var failures: Map<String, String> = emptyMap(),
        var failureDetails: Map<String, String> = emptyMap(),
        var ownerReview: Set<String> = emptySet(),
        var personDecision: PersonDecision? = null,
        var personOutbox: List<PendingPersonDecision> = emptyList(),
        var migration: PendingMigration? = null,
        var learnedExclusions: Set<String> = emptySet(),
        var otherDevicePeers: Set<String> = emptySet(),
        var retainedArchive: Person? = null,
        var wordsUpgradeOffer: WordsUpgradeOffer? = null,
        var wordsUpgrade: PendingWordsUpgrade? = null,
    )

    // Universal consent decision: owner ids, words version, agreement and
    // revocation times, and the related sheet.
    data class UniversalDecision(
        val ownerIds: Set<String>,
        val wordsVersion: Int,
        val agreedAtMs: Long,
        val revokedAtMs: Long? = null,
        val sheet: ConsentWords.Sheet? = null
    )
}
