package network.handsoff.phone.calls

import java.util.concurrent.Future
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConsentFlow(
    private val client: SwitchboardClient,
    private val store: ConsentStore,
    private val declines: ConsentDeclines,
    /** The clock, read on every call. */
    private val nowMs: () -> Long,
    /** Is a call being recorded? */
    private val recordingOn: () -> Boolean,
    /** Free space left in the saving folder, in bytes. */
    private val freeBytes: () -> Long,
    /** One lane for person sends. */
    private val sendLock: Mutex = Mutex(),
) {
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

}
