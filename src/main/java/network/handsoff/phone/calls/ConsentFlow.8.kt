package network.handsoff.phone.calls

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import network.handsoff.phone.record.CutoffView
import network.handsoff.phone.seams.CallObservation
import network.handsoff.phone.seams.FarStop
import network.handsoff.phone.seams.RecordingConsent

class ConsentFlow(
    private val client: SwitchboardClient,
    private val store: ConsentStore,
    private val nowMs: () -> Long,
    private val recordingOn: () -> Boolean,
    private val elapsedMs: () -> Long,
) {
    private val sendLock = Mutex()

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
        val seen = observation?.copy(agreementId = lastAgreementId)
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
}
