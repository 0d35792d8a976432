package network.handsoff.phone.calls

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConsentFlow(
    private val client: SwitchboardClient,
    private val store: ConsentStore,
    private val declines: ConsentDeclines = ConsentDeclines(),
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    /** Serializes consent sends and receipt confirmations within this instance. */
    private val sendLock = Mutex()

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
                    store.reconcileRead(pending.peerId, generation, fresh.mine, nowMs(), nowSec = fresh.nowSec)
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

}
