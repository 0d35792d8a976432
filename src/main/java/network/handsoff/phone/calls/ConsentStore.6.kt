package network.handsoff.phone.calls

import android.content.Context
import java.util.concurrent.Callable
import java.util.concurrent.Future

/**
 * Consent records kept in the key-value store. Changes are applied to an in-memory view first and
 * written by the persister afterwards, so reads see their own writes without waiting for the store.
 */
class ConsentStore(context: Context) {
    private val kv = KeyValueStore(context)
    private val lock = Any()
    private val viewLock = Any()
    private val initLock = Any()
    @Volatile private var view: Saved? = null
    private var inflight = false
    private var stopSeq = 0L
    /** Per peer, the latest stop time and the sequence number of the revoke that set it. */
    private val stops = HashMap<String, Pair<Long, Long>>()
    /** Revokes made while a write was in flight. */
    private val replay = ArrayList<Saved.() -> Unit>()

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
        if (archive != null && archive.id != before.boardArchive()?.id) {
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
}
