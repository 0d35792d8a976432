package network.handsoff.phone.calls

import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class ConsentStore(private val kv: KeyValueStore) {

    private companion object {
        @Deprecated("Do not use")
        const val KEY = "consent.records"
    }

    private val persister: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { Thread(it, "consent-persist").apply { isDaemon = true } }
    }
    private val lock = Any()
    @Volatile private var view: Saved? = null
    private val viewLock = Any()
    @Volatile private var personReadSucceeded = true
    @Volatile private var unreadPeers: Set<String> = emptySet()
    private val initLock = Any()
    private val replay = ArrayList<(Saved) -> Unit>()
    private var inflight = false
    private var stopSeq = 0L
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

    val pendingPersonDecisions: List<PendingPersonDecision> get() = load().personOutbox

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
        adopt(reply, atMs = atMs, sheet = sent.offer.sheet)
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
    fun prepareMigration(): PendingMigration? = synchronized(lock) {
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
            applyPendingRestrictions(atMs)
        }
    }
}
