package network.handsoff.phone.calls

/**
 * Holds its persisted state as one private Saved snapshot. Every field of Saved defaults to an
 * empty collection or null, so Saved() with no arguments is a store with nothing recorded. The
 * fields are var, but the collection types are read-only interfaces.
 */
class ConsentStore {

    /** Snapshot of the store's saved state. */
    private data class Saved(
        var revisions: Map<String, Long> = emptyMap(),
        var records: List<ConsentRecord> = emptyList(),
        var agreements: Map<String, Long> = emptyMap(),
        var universal: List<UniversalDecision> = emptyList(),
        var excluded: Set<String> = emptySet(),
        var pending: Map<String, PendingConsent> = emptyMap(),
        var deferredVersion: Int? = null,
        var pausedCalls: Set<String> = emptySet(),
        var restored: Set<String> = emptySet(),
        var failures: Map<String, String> = emptyMap(),
        var failureDetails: Map<String, String> = emptyMap(),
        var ownerReview: Set<String> = emptySet(),
        var personDecision: PersonDecision? = null,
        var personOutbox: List<PendingPersonDecision> = emptyList(),
        var migration: PendingMigration? = null,
        var learnedExclusions: Set<String> = emptySet(),
        var otherDevicePeers: Set<String> = emptySet(),
        var retainedArchive: Person? = null,
        var wordsUpgradeOffer: WordsUpgradeOffer? = null,
        var wordsUpgrade: PendingWordsUpgrade? = null,
    )

}
