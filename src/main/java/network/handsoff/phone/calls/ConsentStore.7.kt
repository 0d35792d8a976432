package network.handsoff.phone.calls

import network.handsoff.phone.MiniJson

/**
 * Persists the consent records and related decisions for calls.
 */
class ConsentStore {

    private companion object

    /** A consent entry for one peer kept in the pending map of the saved state. */
    data class PendingConsent(
        val peerId: String,
        val agreed: Boolean,
        val version: Int,
        val record: ConsentRecord?,
        val revision: String,
    )

    /** Outcome of the last read of the person decision and the peers that could not be read. */
    @Volatile
    private var personReadSucceeded = false
    @Volatile
    private var unreadPeers = emptySet<String>()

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
            s.queue(peer, newAgreement)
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

}
