package network.handsoff.phone.calls

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps call-recording consent in sync between the local store and the
 * switchboard.
 */
class ConsentFlow(
    private val client: SwitchboardClient,
    private val store: ConsentStore,
    private val nowMs: () -> Long,
    /** True when call recording is on. */
    private val recordingOn: () -> Boolean,
    private val personLock: Mutex,
) {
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
                    store.reconcileRead(person.id, generation, mine, nowMs(), nowSec = reply.nowSec)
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
                expectedRevision = version,
                expectedOwnerIds = ownerIds,
                personId = peer.id,
            )
            store.adopt(decision, personIds = personIds, nowMs = nowMs())
            store.receivedPairRead(peer.id)
            store.applyUniversal(listOf(peer), me.asPerson(), declined(listOf(peer)), nowMs())
        }
        // Runs outside the lock, after the agreement has been adopted.
        flushPending()
    }
}
