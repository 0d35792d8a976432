package network.handsoff.phone.calls

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConsentFlow(
    private val client: SwitchboardClient,
    private val store: ConsentStore,
    private val nowMs: () -> Long,
    private val admissionActive: () -> Boolean,
) {
    private val personLock = Mutex()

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
                changedIds = setOfNotNull(including?.id),
                markUnread = turningOn,
                markAt = nowMs(),
                wordsSheet = ConsentWords.universalSheet(version, owner.name),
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

}
