package network.handsoff.phone.calls

import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import network.handsoff.phone.record.CutoffView
import network.handsoff.phone.seams.CallObservation
import network.handsoff.phone.seams.FarStop
import network.handsoff.phone.seams.RecordingConsent

/**
 * Keeps call-recording consent in sync between the local store and the
 * switchboard.
 *
 * Clocks, storage probe and admission check are injected so each can be replaced.
 * All Locked methods expect personLock to be held by the caller; the public entry points take it.
 * Recording state is read through recordingOn on every localRead, so a change takes effect on the
 * next read.
 */
class ConsentFlow(
    private val client: SwitchboardClient,
    val store: ConsentStore,
    val declines: ConsentDeclines,
    /** The clock, read on every call. */
    private val nowMs: () -> Long = System::currentTimeMillis,
    /** True when call recording is on. */
    private val recordingOn: () -> Boolean = { true },
    // Monotonic clock in milliseconds.
    private val elapsedMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val trace: (String) -> Unit = {},
    // Whether the service may start now.
    private val admissionActive: () -> Boolean = { true },
    // How many bytes are free to write to. Defaults to [StorageRule]'s probe.
    /** Free space left in the saving folder, in bytes. */
    private val freeBytes: () -> Long? = StorageRule::freeBytes,
) {
    private val personLock = Mutex()
    /** Serializes consent sends and receipt confirmations within this instance. One lane for person sends. */
    private val sendLock = Mutex()

    // With recording off this is false without consulting the store.
    fun shouldAskOnHome(people: List<Person>, me: Me): Boolean =
        recordingOn() && store.shouldAskOnHome(people, me.asPerson())

    // Recording must be on and some owner must come out of the archive for the peer plus everyone
    // else; only then does the store decide. A recorded decline for the peer is handed to it.
    fun shouldAskInCall(peer: Person, people: List<Person>, me: Me): Boolean =
        recordingOn() &&
            ConsentWords.universalOwner(me.asPerson(), people + peer, store.archive) != null &&
            store.shouldAskInCall(peer, me.asPerson(), declines.declined(peer.id))

    /** Ids of those among [people] with a recorded decline. */
    private fun declined(people: List<Person>): Set<String> =
        people.filter { declines.declined(it.id) }.map { it.id }.toSet()

    /**
     * Records a universal agreement for [people] (and [including], if given) under the
     * person lock, adopts the returned decision and then flushes pending decisions.
     * Asking for version 8 while the saved posture is already agreed at a calling
     * version for the same owners only upgrades the sheet words; no agree call is sent.
     */
    suspend fun agreeUniversally(
        people: List<Person>,
        me: Me,
        version: Int,
        ownerIds: Set<String>,
        including: Person?,
        restoreEveryone: Boolean,
        afterSave: () -> Unit = {},
        shownOwner: String?,
    ) {
        val turningOn = restoreEveryone || version in PersonDecision.CALLING_VERSIONS
        // Already agreed at a calling version for the same owners.
        val flippingOff = version == 8 && !restoreEveryone &&
            store.personDecision?.let { posture ->
                posture.universal == "agreed" &&
                    posture.version in PersonDecision.CALLING_VERSIONS &&
                    posture.ownerIds == ownerIds
            } == true

        // Adding the including person and removing duplicates by id means the same person passed
        // twice is counted once.
        val everyone = (people + listOfNotNull(including)).distinctBy { it.id }
        val owner = ConsentWords.universalOwners(me.asPerson(), everyone, store.archive)
            .singleOrNull()

        // Validation happens before the lock: exactly one owner must be agreed, it must be the
        // single resolved universal owner with a non-blank name, and it must match the owner shown
        // to the user when one is given.
        if (
            version !in PersonDecision.AGREED_VERSIONS ||
            ownerIds.size != 1 ||
            owner == null ||
            owner.id !in ownerIds ||
            owner.name.isBlank() ||
            shownOwner != null && shownOwner != owner.name ||
            turningOn && version !in PersonDecision.CALLING_VERSIONS && !store.canAgreeAgainEveryone
        ) {
            error("Couldn\'t save your choice. Please try again.")
        }

        // The sheet owner of the including person must be one of the agreed
        // owners, or the choice is refused before the lock is taken.
        if (including != null) {
            val threadOwner = store.sheetOwner(me.asPerson(), including)
            if (threadOwner?.id == null || threadOwner.id !in ownerIds) {
                error("Calls with this person can\'t be recorded.")
            }
        }

        personLock.withLock {
            if (!admissionActive()) error("Couldn\'t save your choice. Please try again.")
            // Re-read the saved posture under the lock before the owner is checked
            // again and before anything is sent.
            refreshPersonDecisionLocked()
            if (!admissionActive()) error("Couldn\'t save your choice. Please try again.")
            val currentOwner = ConsentWords.universalOwners(
                me.asPerson(),
                everyone,
                store.archive,
            ).singleOrNull()
            // The owner resolved before the lock must match the one resolved after the refresh by
            // both id and name, so a posture change in between refuses the save instead of
            // agreeing for a different owner.
            if (currentOwner == null || currentOwner.id != owner.id || currentOwner.name != owner.name) {
                error("Couldn\'t save your choice. Please try again.")
            }
            val now = store.personDecision
            if (version == 8 && !restoreEveryone) {
                // The pre-lock flippingOff result is kept, so a posture that was agreed before the
                // refresh still takes the upgrade path even if the refreshed posture no longer
                // matches.
                val alreadyAgreed = flippingOff || (
                    now != null &&
                        now.universal == "agreed" &&
                        now.version in PersonDecision.CALLING_VERSIONS &&
                        now.ownerIds == ownerIds
                    )
                // Only the sheet words are upgraded; the agreement itself stays as saved.
                if (alreadyAgreed) {
                    val sheet = ConsentWords.universalSheet(
                        8,
                        owner.name,
                    )!!
                    store.prepareWordsUpgrade(ownerIds, sheet)
                    flushWordsUpgradeLocked()
                    // The words upgrade counts only if admission is still active and the saved
                    // posture now reads version 8; otherwise the caller sees a failure even though
                    // the upgrade was flushed.
                    if (!admissionActive() || store.personDecision?.version != 8) {
                        error("Couldn\'t save your choice. Please try again.")
                    }
                    afterSave()
                    return
                }
            }
            val payloads = store.exclusionsForAgreement(declined(everyone))
            val record = client.decidePerson(
                "agree",
                version,
                ownerIds,
                payloads,
                including?.id,
                turningOn,
            )
            // Admission is checked again after the network call; if it ended meanwhile, the
            // returned record is not adopted.
            if (!admissionActive()) {
                error("Couldn\'t save your choice. Please try again.")
            }
            store.adopt(
                record,
                restoring = setOfNotNull(including?.id),
                restoreEveryone = turningOn,
                atMs = nowMs(),
                agreedSheet = ConsentWords.universalSheet(version, owner.name),
            )
            everyone.forEach { store.receivedPairRead(it.id) }
            store.applyUniversal(
                everyone,
                me.asPerson(),
                declined(everyone),
                nowMs(),
            )
        }
        // afterSave runs outside the lock, and flushPending runs only after the whole save
        // succeeds.
        if (!admissionActive()) error("Couldn\'t save your choice. Please try again.")
        afterSave()
        flushPending()
    }

    /** Refreshes the person decision, then reads and reconciles each person's consent.
     * Used before applying universal recording and before starting a call. */
    suspend fun synchronizeConsent(
        people: List<Person>,
        me: Me,
        beginningCall: Boolean = false,
    ) {
        // A call about to start skips word retries, which presumably keeps call setup from waiting
        // on them.
        refreshPersonDecision(retryWords = !beginningCall)
        try {
            // Captured once so a person decision changed by another writer during the reads can be
            // detected after each consent reply.
            val revision = store.personDecision?.revision
            for (person in people) {
                // Taken before the network read, so reconcileRead can tell whether the local
                // agreement changed while the reply was in flight.
                val generation = store.agreementGeneration(person.id)
                val reply = client.consent(person.id)
                // Stop if the person decision changed while consent was being read.
                if (store.personDecision?.revision != revision) return
                store.receivedPairRead(person.id)
                reply.mine?.let { mine ->
                    store.reconcileRead(person.id, generation, mine, nowMs(), serverNow = reply.nowSec)
                }
            }
            if (beginningCall) {
                for (person in people) {
                    store.beginCall(person, me.asPerson(), nowMs())
                }
            }
            // Runs after any beginCall entries exist, and only when no person decision changed
            // mid-read, since an early return skips it.
            store.applyUniversal(people, me.asPerson(), declined(people), nowMs())
        } catch (error: Exception) {
            // Mark the pair reads as needed again before passing the failure on.
            store.requirePairReads(people.map { it.id })
            // Rethrown after marking, so callers still see the failure, including cancellation.
            throw error
        }
    }

    suspend fun applyUniversal(people: List<Person>, me: Me) {
        if (!recordingOn()) return
        synchronizeConsent(people, me)
        flushPending()
    }

    /**
     * Reads [peer]'s consent and starts the call in the store, when recording
     * is on.
     */
    suspend fun beginCall(peer: Person, me: Me) {
        if (!recordingOn()) return
        synchronizeConsent(listOf(peer), me, beginningCall = true)
    }

    /**
     * Restricts recording of calls with [peer].
     */
    suspend fun exclude(peer: Person) = restrictPerson("stop-person", peer.id)

    suspend fun stopEveryone() = restrictPerson("stop-everyone")

    /**
     * Queues the restriction locally, then tries to push it to the switchboard.
     */
    suspend fun restrictPerson(operation: String, peerId: String? = null): Boolean {
        val changed = store.queuePersonRestriction(operation, peerId, nowMs())
        try {
            flushPersonDecisions()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failed flush leaves the restriction queued.
        }
        // Reports whether the queue changed locally, even when the push to the switchboard failed.
        return changed
    }

    /**
     * Agrees to recording calls with [peer] at [version], if the local person
     * decision still has [ownerIds].
     */
    suspend fun agreeForPerson(
        peer: Person,
        me: Me,
        version: Int,
        ownerIds: Set<String>,
    ) {
        val personIds = setOf(peer.id)
        if (!store.canAgreeAgain(peer, me.asPerson()) ||
            version !in PersonDecision.AGREED_VERSIONS
        ) {
            throw IllegalStateException("Calls with this person can't be recorded.")
        }
        // An owner set that differs from the local decision means the caller acted on stale state,
        // so nothing is sent.
        if (ownerIds != store.personDecision?.ownerIds) {
            throw IllegalStateException("Calls with this person can't be recorded.")
        }
        // Held across refresh, decide and adopt so that no other person change interleaves with
        // this agreement.
        personLock.withLock {
            refreshPersonDecisionLocked()
            val decision = client.decidePerson(
                operation = "agree-person",
                version = version,
                ownerIds = ownerIds,
                peerId = peer.id,
            )
            store.adopt(decision, restoring = personIds, atMs = nowMs())
            store.receivedPairRead(peer.id)
            store.applyUniversal(listOf(peer), me.asPerson(), declined(listOf(peer)), nowMs())
        }
        // Runs outside the lock, after the agreement has been adopted.
        flushPending()
    }

    /// Refreshes the person decision under the person lock.
    suspend fun refreshPersonDecision(retryWords: Boolean = true) =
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
                    migration = migration.decision,
                    operationId = migration.id,
                )
            }
            // Checked after the network calls and before any store write, so nothing is adopted
            // once admission has ended.
            if (!admissionActive()) throw IllegalStateException("Couldn't save your choice. Please try again.")
            store.adopt(decision, atMs = nowMs(), acknowledgingMigration = migration?.id)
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

    // The caller must hold sendLock, so decisions are sent one at a time and never overlap with
    // another flush.
    private suspend fun flushPersonDecisionsLocked() {
        store.prepareMigration()
        store.retrySaves()
        store.pendingPersonDecisions.forEach { decision ->
            try {
                val result = client.decidePerson(decision.operation, peerId = decision.peerId, operationId = decision.id)
                store.adopt(result, decision, atMs = nowMs())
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

    /** Sends pending consent choices to the server, limited to [peerIds] when given. */
    private suspend fun flushPendingLocked(peerIds: Set<String>?) {
        // Read the retry policy once per drain.
        val retryAll = store.retrySaves()
        for (pending in store.pendingConsent) {
            // Agreements are held back unless retries are on, no other device is recording for
            // this peer, and no person decisions are pending; withdrawals always go through.
            if (pending.agreed && (!retryAll || store.recordingElsewhere(pending.peerId) ||
                    // agreements wait while person decisions are still pending
                    store.pendingPersonDecisions.isNotEmpty())) continue
            if (peerIds != null && pending.peerId !in peerIds) continue
            // The earlier steps of this loop can change the store, so an entry may already be
            // settled or removed before it is sent.
            if (pending !in store.pendingConsent) continue
            // Decision revision before any network call; compared again after the read.
            val decisionRevision = store.personDecision?.revision
            try {
                if (pending.agreed) {
                    // The generation is taken before the read so reconcileRead can match the fresh
                    // result against the state that existed when the read began.
                    val generation = store.agreementGeneration(pending.peerId)
                    val fresh = try {
                        client.consent(pending.peerId)
                    } catch (e: Exception) {
                        // The pair read is still required before the next attempt.
                        store.requirePairReads(listOf(pending.peerId))
                        throw e
                    }
                    // The person decision changed during the read; leave it for a later drain.
                    if (decisionRevision != store.personDecision?.revision) continue
                    store.receivedPairRead(pending.peerId)
                    // The read is recorded before reconcileRead, so a read that got through is not
                    // asked for again even if the entry is skipped after it.
                    store.reconcileRead(pending.peerId, generation, fresh.mine, nowMs(), serverNow = fresh.nowSec)
                    // Skip it if it is no longer pending or can't be projected.
                    if (pending !in store.pendingConsent || !store.canProject(pending.peerId)) continue
                }
                val rec = pending.record
                val c = client.sendConsent(
                    pending.peerId, pending.agreed, pending.version, rec?.requestId,
                    rec?.agreementId, decisionRevision ?: 0,
                )
                val acknowledgedAgreementId = pending.record?.agreementId
                // The receipt must match the attempted record and version.
                val matches = c != null &&
                    c.agreed == pending.agreed && c.version == pending.version &&
                    (if (pending.agreed) {
                        // An accepted agreement has to come back unrevoked, carry the request id
                        // that was sent, and have an agreement id assigned.
                        c.revokedAtMs == null && c.requestId == rec?.requestId && c.agreementId != null
                    } else acknowledgedAgreementId == null || acknowledgedAgreementId == c.agreementId)
                if (matches) {
                    if (pending.agreed) confirm(rec, c!!)
                    store.acknowledgeConsent(pending)
                } else store.failConsent(pending,
                    if (pending.agreed) "Your agreement didn't go through. Please agree again."
                    else "Recording is stopped on this phone. HON couldn't confirm it.",
                    "agreed=${pending.agreed}; version=${pending.version}; invalidConsentReceipt")
            } catch (error: SwitchboardError) {
                // A refusal because another device is recording applies only to agreements, and it
                // is handled before the HTTP status is checked.
                if (pending.agreed && error.otherRecordingDevice)
                    store.refuseOtherDevice(pending.peerId, pending.record, decisionRevision, nowMs())
                else when (error.status) {
                    403 -> store.failConsent(pending, "This person is no longer one of your HON contacts.",
                        "agreed=${pending.agreed}; version=${pending.version}; HTTP 403")
                    409 -> {
                        if (pending.agreed) store.failConsent(pending, "A newer choice replaced this one. Agree again if you want to record.",
                            "agreed=${pending.agreed}; version=${pending.version}; HTTP 409")
                        else store.failConsent(pending, "Recording is stopped on this phone. HON couldn't confirm it.",
                            "agreed=${pending.agreed}; version=${pending.version}; HTTP 409")
                    }
                    else -> {} // leave pending
                }
            }
        }
    }

    /** Records an agreement with [peer] and sends it, or hands it to the pending flush. */
    @Deprecated("Use agreeUniversally or agreeForPerson for a granting tap")
    internal suspend fun agree(peer: Person, version: Int = 3) {
        declines.clear(peer.id)
        // Words version 5 and later go through the pending flush.
        val newEpoch = store.agree(peer.id, version, nowMs())
        // For these versions the lock is taken inside flushPending, so it is not taken again here.
        if (newEpoch.wordsVersion >= 5) { flushPending(setOf(peer.id)); return }
        // Skip it if a newer record replaced this one while waiting for the lock.
        sendLock.withLock {
            // A newer agreement for this peer has replaced this one, so sending this one would
            // confirm a stale request.
            if (store.current(peer.id)?.requestId != newEpoch.requestId) return
            val c = announce(
                peer.id, true, newEpoch.wordsVersion, newEpoch.requestId)
            confirm(newEpoch, c)
        }
    }

    /**
     * Stop live reading for this person. Throws when the choice couldn't be saved.
     */
    suspend fun withdrawLiveReading(peer: Person) {
        if (!restrictPerson("stop-live-reading", peer.id)) {
            throw IllegalStateException("Couldn't save your choice. Please try again.")
        }
    }

    /** Refuse to be asked about consent for this person. */
    suspend fun decline(peer: Person) {
        // If consent is already on, a refusal withdraws it.
        if (store.current(peer.id) == null) declines.decline(peer.id) else stop(peer)
    }

    /** Withdraw consent for this person and announce it; returns whether the withdrawal was stored. */
    suspend fun stop(peer: Person): Boolean {
        // Read before the withdrawal runs, so the announcement carries the agreement that was
        // current when stop began.
        val agreementId = store.current(peer.id)?.agreementId
        // The announcement is sent whether or not the withdrawal was stored; only the stored
        // result is returned.
        return withdraw(peer).also { announceWithdrawal(peer, agreementId) }
    }

    fun withdraw(peer: Person): Boolean = store.revoke(peer.id, nowMs())
    fun withdrawAsync(peer: Person): Future<Boolean> = store.revokeAsync(peer.id, nowMs())

    suspend fun announceWithdrawal(
        peer: Person,
        agreementId: String? = store.history(peer.id).lastOrNull()?.agreementId,
    ) {
        // Under universal management the peer's pending decisions are flushed. Otherwise the send
        // waits on sendLock so person sends never overlap.
        if (store.universalManaged) flushPending(setOf(peer.id)) else sendLock.withLock {
            announce(peer.id, false, 3, null, agreementId)
        }
    }

    private suspend fun announce(
        peerId: String,
        agreed: Boolean,
        version: Int,
        requestId: String? = null,
        agreementId: String? = null,
    ): PeerConsent? {
        // Only agreeing sends are held back by these gates; a withdrawal is always sent.
        if (agreed && (!store.retrySaves() || !store.canProject(peerId) ||
                store.pendingPersonDecisions.isNotEmpty() || store.stoppedForEveryone ||
                peerId in store.excludedPeers)
        ) return null
        // Both values are taken before the send, so the error path compares against the record as
        // it stood when the send began.
        val currentRecord = store.current(peerId)
        val personOrderingId = store.personDecision?.revision
        return try {
            // A missing person ordering id is sent as 0.
            client.sendConsent(peerId, agreed, version, requestId, agreementId, personOrderingId ?: 0)
        } catch (error: SwitchboardError) {
            // Another device's refusal is recorded only for an agreeing send whose request still
            // matches the current record.
            if (agreed && error.otherRecordingDevice && currentRecord?.requestId == requestId) {
                store.refuseOtherDevice(peerId, currentRecord, personOrderingId, nowMs())
            }
            // Any switchboard failure yields null rather than throwing.
            null
        }
    }

    /**
     * Apply the peer's held consent only if it belongs to this record's request.
     */
    private fun confirm(record: ConsentRecord?, held: PeerConsent?) {
        // Held consent tied to a different request is ignored entirely, and nothing is remembered.
        // Held consent without an agreement id passes this check.
        if (record != null && held?.agreementId != null && held.requestId != record.requestId) return
        if (record != null) store.remember(record, held)
        // Without a held agreement time there is nothing to confirm.
        val recordedAt = held?.agreedAtMs ?: return
        // Only an agreement still in force is confirmed; revoked or refused consent is just
        // remembered.
        if (record != null && held.agreed && held.revokedAtMs == null) {
            store.confirm(record.peerId, record.agreedAtMs, recordedAt, record.requestId)
        }
    }

    // ── Who to ask next ─────────────────────────────────────────────────────────

    /**
     * The person the announcement screen should ask about next — the first who has not
     * yet answered — or null when everyone HAS answered or recording is not on.
     */
    fun nextToAsk(people: List<Person>, me: Me): Person? {
        if (!recordingOn()) return null
        // The list order decides who is asked first.
        return people.firstOrNull {
            ConsentWords.owner(me.asPerson(), it) != null && !decided(it.id)
        }
    }

    fun nextToUpgrade(
        people: List<Person>,
        me: Me,
        upgrades: ConsentUpgrade,
    ): Person? = upgrades.next(people, me.asPerson(), recordingOn(), store, nowMs())

    /** Did this person answer — yes or no? */
    fun decided(peerId: String): Boolean =
        store.history(peerId).isNotEmpty() || declines.declined(peerId)

    // ── The screen ──────────────────────────────────────────────────────────────

    /**
     * Which screen the call screen shows, decided from everything that needs to be
     * true before a call may be saved. The checks run in order and the first
     * failing one decides the screen.
     */
    fun screen(
        peer: Person, me: Me, far: FarConsent, stoppedHere: Boolean,
        /** Whether recording is working right now. */
        healthy: Boolean = true,
        /** Whether consent for this call has ended. */
        consentEnded: Boolean = false,
    ): RecordingScreen {
        // Checks are ordered: for example, a stop made here outranks ended consent, and both
        // outrank missing consent.
        if (!recordingOn() || store.sheetOwner(me.asPerson(), peer) == null) return RecordingScreen.HIDDEN
        if (stoppedHere) return RecordingScreen.STOPPED_BY_YOU
        if (consentEnded) return RecordingScreen.ENDED_BY_CONSENT
        // When person data couldn't be read, the screen says agreements are unconfirmed instead of
        // asking again.
        if (store.current(peer.id) == null) return if (store.personReadFailed)
            RecordingScreen.AGREEMENTS_UNCONFIRMED else RecordingScreen.NEEDS_CONSENT
        if (!StorageRule.hasRoom(freeBytes())) return RecordingScreen.LOW_STORAGE
        // Without the far side's consent, a healthy recording keeps only your voice.
        if (far !is FarConsent.Given) {
            return if (healthy) RecordingScreen.YOUR_VOICE_ONLY else RecordingScreen.FAILED
        }
        return if (healthy) RecordingScreen.RECORDING else RecordingScreen.FAILED
    }

    /**
     * Reads the peer's consent state from the switchboard, reconciles our own record with the reply
     * and returns everything the call surfaces need to show.
     */
    suspend fun read(peer: Person, me: Me, callId: String, stoppedByYou: () -> Boolean): Read {
        val startedMs = elapsedMs()
        val decisionFresh = try {
            refreshPersonDecision()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        val owner = store.callOwner(me.asPerson(), peer)
        var reply: ConsentReply? = null
        var observation: CallObservation? = null
        try {
            // These three values are captured before the request so the reconcile below can tell
            // whether anything moved while the switchboard call was in flight.
            val revisionBefore = store.personDecision?.revision
            val generation = store.agreementGeneration(peer.id)
            val hadCurrent = store.current(peer.id) != null
            val sentAt = elapsedMs()
            val answered = client.consent(peer.id, callId)
            reply = answered
            val receivedAt = elapsedMs()
            val view = CutoffView.fromTree(answered.cutoff?.get("theirs"))
            val stop = view?.let { FarStop(it.at, it.seconds, it.receivedAt, it.serverAt, it.uncertainty) }
            observation = CallObservation(sentAt, receivedAt, answered.nowSec, stop)
            // Holding sendLock keeps reconciling and any sends it triggers from interleaving with
            // other sends through this flow.
            sendLock.withLock {
                // Reconcile only when the person decision did not change while the request was in flight.
                if (revisionBefore == store.personDecision?.revision) {
                    store.receivedPairRead(peer.id)
                    // When the user stopped recording for this call, the pair read is still
                    // recorded but our own agreement is left untouched.
                    if (!stoppedByYou()) {
                        val (record, action) = store.reconcileRead(
                            peer.id,
                            generation,
                            answered.mine,
                            nowMs(),
                            hadCurrent,
                            answered.nowSec,
                        )
                        when (action) {
                            is ConsentReconcile.Action.Agree -> {
                                // Version 5 and later, with a record in hand, go through the
                                // pending queue and are flushed for this peer alone; older
                                // versions are announced and confirmed directly.
                                if (action.version >= 5 && record != null) {
                                    store.queueCurrent(record)
                                    flushPendingLocked(setOf(peer.id))
                                } else {
                                    val held = announce(peer.id, true, action.version, record?.requestId)
                                    confirm(record, held)
                                }
                            }
                            ConsentReconcile.Action.Withdraw -> {
                                val sent = announce(
                                    peer.id,
                                    false,
                                    3,
                                    agreementId = answered.mine?.agreementId,
                                )
                                // The failure mark is cleared only when the switchboard answered
                                // and the answer shows no agreement.
                                if (sent != null && !sent.agreed) {
                                    store.clearFailure(peer.id)
                                }
                            }
                            null -> {}
                        }
                    }
                }
            }
        } catch (e: SwitchboardError) {
            // A failed exchange leaves the peer marked for another pair read.
            store.requirePairReads(listOf(peer.id))
        }

        val readAtMs = nowMs()
        val answer = reply?.let { FarAnswer(it.theirs, readAtMs, it.nowSec) }
        // Without a reply, the far side's consent stays Unknown rather than being taken as
        // refused.
        val far = if (answer == null) FarConsent.Unknown else FarConsent.of(answer, readAtMs)
        val record = store.current(peer.id)
        // Only the most recent history entry counts, and only if it has not been revoked; an empty
        // history or a revoked last entry gives null.
        val lastAgreementId = store.history(peer.id).lastOrNull()
            ?.takeIf { it.revokedAtMs == null }
            ?.agreementId
        val seen = observation?.copy(myAgreementId = lastAgreementId)
            ?: CallObservation(0L, 0L, null, null, lastAgreementId)
        // Recording needs all four: recording switched on, a call owner, our own current record,
        // and explicit consent from the far side.
        val recording = recordingOn() && owner != null && record != null && far is FarConsent.Given
        // With no current record the words version falls back to 3.
        val wordsVersion = record?.wordsVersion ?: 3
        val excluded = store.excludedPeers.contains(peer.id)
        val stopped = store.stoppedForEveryone || excluded
        val destination = store.destinationFor(me.asPerson(), peer)
        val consent = RecordingConsent(
            peer.id,
            peer.name,
            recording,
            wordsVersion,
            record?.serverAgreedAtMs,
            reply?.theirs?.agreedAtMs,
            record?.agreedAtMs,
            (far as? FarConsent.Given)?.version,
            destination,
        )
        return Read(
            consent,
            far,
            reply,
            seen,
            record != null,
            stopped,
            answer,
            store.personDecision,
            startedMs,
            excluded,
            decisionFresh,
            destination,
        )
    }

    /**
     * Builds a [Read] for [peer] from what the store holds on this device. The far side starts
     * out as [FarConsent.Unknown]; the call owner is resolved from [me] as a person.
     */
    fun localRead(
        peer: Person,
        me: Me,
    ): Read {
        // A missing record is allowed: the words version then falls back to 3 and both agreement
        // times stay null.
        val record = store.current(peer.id)
        val owner = store.callOwner(me.asPerson(), peer)
        // Proof is the agreement id of the newest history entry, and only while that entry has no
        // revocation time; an empty history or a revoked latest entry gives null.
        val proof = store.history(peer.id).lastOrNull()?.takeIf { it.revokedAtMs == null }?.agreementId
        val destination = store.destinationFor(me.asPerson(), peer)
        // The far side always starts as Unknown with no reply, so decisionRefreshed comes out
        // false here.
        return Read(
            consent = RecordingConsent(
                peerId = peer.id,
                peerName = peer.name,
                false,
                version = record?.wordsVersion ?: 3,
                myAgreedServerMs = record?.serverAgreedAtMs,
                null,
                myAgreedWallMs = record?.agreedAtMs,
                destination = destination,
            ),
            far = FarConsent.Unknown,
            reply = null,
            observation = CallObservation(0L, 0L, null, null, proof),
            // Agreed only while recording is on and both a call owner and a stored record exist.
            mineAgreed = recordingOn() && owner != null && record != null,
            destination = destination,
        )
    }

    /**
     * The defaults on mineAgreed and decisionRefreshed are computed from earlier parameters, so
     * those parameters must keep their order ahead of them.
     */
    data class Read(
        val consent: RecordingConsent,
        val far: FarConsent,
        val reply: ConsentReply?,
        /** What the call-detection seam observed about the call in progress, if anything. */
        val observation: CallObservation? = null,

        /**
         * Whether recording at this conversation counts as agreed on this side. Defaults to true
         * when both sides agreed or the far side has not given consent.
         */
        val mineAgreed: Boolean = consent.bothAgreed || far !is FarConsent.Given,

        /**
         * True when the recording stopped even though the conversation's consent stands.
         */
        val stoppedElsewhere: Boolean = false,

        /**
         * This phone's answer when one is underway. Null otherwise.
         */
        val answer: FarAnswer? = null,

        /**
         * Your standing decision about the person on the far side of the line. Null otherwise.
         */
        val personDecision: PersonDecision? = null,

        /** When the question was asked (elapsed ms). Null otherwise. */
        val askedElapsedMs: Long? = null,

        /** True when a call is live with recording off. */
        val excluded: Boolean = false,

        /** Whether a fresh decision has been read; defaults to whether a [reply] is present. */
        val decisionRefreshed: Boolean = reply != null,

        /** Who this call stores to. */
        val destination: String? = null,
    )
}
