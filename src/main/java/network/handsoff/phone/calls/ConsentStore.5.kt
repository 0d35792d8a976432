package network.handsoff.phone.calls

import android.content.Context

// This file is an excerpt of ConsentStore. It holds the consent-changing operations (agree, begin a call,
// exclude, clear or record failures, queue and acknowledge consent) together with the shared commit path
// that saves the state and replays queued changes. The members below are declared in other parts:
//   private fun owner(saved: Saved, me: Person, peer: Person): Person?
//   private fun callOwner(saved: Saved, me: Person, peer: Person): Person?
//   private fun recordsElsewhere(saved: Saved, peerId: String): Boolean
//   private fun closeOpen(all: List<ConsentRecord>, peerId: String, atMs: Long): List<ConsentRecord>
//   private fun recordingOnly(saved: Saved, id: String): Boolean
//   private fun invalidateChangedOwners(saved: Saved, people: List<Person>, me: Person, atMs: Long)
//   private fun project(saved: Saved, list: List<Person>, person: Person, l: Long, z: Boolean)
//   private fun ownerClosures(before: Saved, next: Saved): Saved
//   private fun grants(b: Saved, n: Saved): Boolean
//   private fun publish(s: Saved)
//   private fun snapshot(): Pair<Saved, Long>
//   private fun load(): Saved
//   private fun encode(s: Saved): String
class ConsentStore(context: Context) {
    private val kv = KeyValueStore(context, "store")
    private val lock = Any()
    // Readers take this lock for a memory-only view; writes hold it briefly and
    // do disk I/O after releasing it.
    private val viewLock = Any()

    private companion object {
        const val KEY = "consent.records"
        const val PERSON_VERSION = 5
    }

    @Volatile private var view: Saved? = null
    private var inflight = false
    private val replay = ArrayList<(Saved) -> Unit>()

    // Set once a person read has succeeded; until then no in-call prompt is offered.
    @Volatile private var personReadSucceeded = false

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
        val nextVersion = if (recordingOnly(it, peer.id)) 6 else wordsVersion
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
        invalidateChangedOwners(it, listOf(peer), me, atMs)
        it.pausedCalls = it.pausedCalls - peer.id
        project(it, listOf(peer), me, atMs)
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
        get() = load().pending.values.sortedBy { it.peerId }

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
    private fun change(durable: Boolean = true, body: (Saved) -> Unit): Boolean =
        synchronized(lock) { commit(durable) { it.also(body) } }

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

}
