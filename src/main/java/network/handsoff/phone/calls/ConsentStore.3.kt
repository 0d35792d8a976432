package network.handsoff.phone.calls

import java.util.UUID
import java.util.concurrent.Callable

/**
 * Local memory of which peers this user has agreed to, together with the universal decision and the
 * per-peer exclusions. A peer is usable only while its latest record is open (not revoked) and carries
 * a suitable wording version.
 */
class ConsentStore(private val kv: KeyValueStore) {
    // Guards every read-modify-write of the consent records.
    private val lock = Any()
    // Guards [stops].
    private val viewLock = Any()
    private val stops = HashMap<String, Pair<Long, Long>>()

    @Volatile
    private var personReadSucceeded = false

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
        ).also {
            // Versions 5 and above go through change so the agreement is queued for sending in the
            // same update; lower versions are only written locally.
            if (wordsVersion >= 5) change {
                records = closed + it
                queue(peerId, newAgreement = true)
            } else {
                closed += it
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
        write(closeOpen(read(), peerId, atMs), peerId, durable = true)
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
        write(closeOpen(read(), peerId, atMs), peerId, durable = true)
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
                val owner = saved.owner(me, person)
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
        val owner = saved.owner(me, peer) ?: return false
        // With no current record for the peer, or no owner, calling is refused.
        val record = saved.currentRecord(peer.id) ?: return false
        return record.wordsVersion in PersonDecision.CALLING_VERSIONS &&
            record.ownerId == owner.id && saved.requiredAgreement() &&
            peer.id !in saved.excluded && peer.id !in saved.pausedCalls
    }

    fun canDeliverCapture(peer: Person, me: Person, ownerId: String): Boolean {
        val saved = load()
        // The latest universal decision must cover exactly this one owner; a set with more owners
        // does not qualify.
        return saved.owner(me, peer)?.id == ownerId && saved.requiredAgreement() &&
            saved.universal.lastOrNull()?.ownerIds == setOf(ownerId) &&
            peer.id !in saved.excluded && peer.id !in saved.pausedCalls
    }
}
