package network.handsoff.phone.calls

import java.util.UUID

class ConsentStore {
    private companion object

    /** Returns the latest universal decision while it is still active. */
    fun getAgreementForReview(): UniversalDecision? =
        load().universal.lastOrNull()?.takeUnless { it.revokedAtMs != null }

    /** Attaches the shown words to the active universal decision of the given version. */
    fun rememberAgreementSheet(sheet: ConsentWords.Sheet, version: Int): Boolean = change {
        // check throws IllegalStateException when the version differs or the decision is revoked;
        // the Boolean comes from change.
        val current = universal.lastOrNull()
        check(current?.wordsVersion == version && current.revokedAtMs == null)
        universal = universal.dropLast(1) + universal.last().copy(sheet = sheet)
    }

    fun deferUniversal(): Boolean = change { deferredVersion = 8 }

    /** Records a universal agreement for a single selected owner. */
    fun agreeUniversally(
        people: List<Person>,
        me: Person,
        wordsVersion: Int,
        declined: Set<String> = emptySet(),
        agreeingWith: String? = null,
        ownerIds: Set<String>? = null,
        restoreEveryone: Boolean = false,
        atMs: Long = System.currentTimeMillis(),
    ) {
        if (wordsVersion !in PersonDecision.AGREED_VERSIONS) {
            throw IllegalStateException("Couldn't save your choice. Please try again.")
        }
        val owners = ConsentWords.universalOwners(me, people, archive)
        val selected = ownerIds ?: owners.mapTo(mutableSetOf(), Person::id)
        // A selection of two or more ids, or one whose owner has a blank name, gives null and is
        // rejected below.
        val selectedPerson = selected.singleOrNull()?.let { id ->
            owners.firstOrNull { it.id == id && it.name.isNotBlank() }
        }
        // Validate before persisting so partial state cannot be authorised.
        if (selected.size != 1 || selectedPerson == null) {
            throw IllegalStateException("Couldn't save your choice. Please try again.")
        }
        change {
            if (restoreEveryone && !canRestoreEveryone()) {
                throw IllegalStateException("Couldn't save your choice. Please try again.")
            }
            // A new generation begins when there is no decision yet or the last one is revoked;
            // otherwise paused calls carry over.
            if (universal.isEmpty() || universal.last().revokedAtMs != null) {
                // A new universal generation starts with no paused calls.
                pausedCalls = emptySet()
            }
            // Declined people stay excluded unless they were restored.
            excluded = excluded + (declined - restored)
            if (restoreEveryone) {
                // Restoring moves everyone excluded or declined into restored, so the exclusion
                // step above cannot block them later.
                restored = restored + excluded + declined
                excluded = emptySet()
                pausedCalls = emptySet()
            }
            if (agreeingWith != null) {
                val ownedBySelected = people.any { peer ->
                    peer.id == agreeingWith &&
                        (ConsentWords.ownerPerson(me, peer) ?: personDecision?.archive)?.id in selected
                }
                if (!ownedBySelected) {
                    throw IllegalStateException("Calls with this person can't be recorded.")
                }
                excluded = excluded - agreeingWith
                pausedCalls = pausedCalls - agreeingWith
                restored = restored + agreeingWith
            }
            // Only the last decision can be open, so at most one is revoked here before the new
            // one is appended, always with the same atMs.
            universal = universal.mapIndexed { index, decision ->
                if (index == universal.lastIndex && decision.revokedAtMs == null) {
                    decision.copy(revokedAtMs = atMs)
                } else {
                    decision
                }
            } + UniversalDecision(selected, wordsVersion, atMs)
            deferredVersion = null
            // includeFailures lets peers in failures be projected again during an explicit
            // agreement; applyUniversal leaves them out.
            project(people, me, atMs, includeFailures = true)
            // This runs after projection, so a peer left without an open record (paused, unable to
            // project, or owned by someone else) throws inside change.
            if (agreeingWith != null &&
                records.none { it.peerId == agreeingWith && it.revokedAtMs == null }
            ) {
                throw IllegalStateException("Calls with this person can't be recorded.")
            }
        }
    }

    /** Applies the active universal decision to the given people. */
    fun applyUniversal(
        people: List<Person>,
        me: Person,
        declined: Set<String> = emptySet(),
        atMs: Long = System.currentTimeMillis(),
    ): Boolean = change {
        // Owner changes are checked before the early return, so they close records even when no
        // decision is active.
        invalidateChangedOwners(people, me, atMs)
        val decision = universal.lastOrNull()?.takeIf { it.revokedAtMs == null } ?: return@change
        // Declined people are excluded only under non-calling words; under calling versions the
        // declined set is ignored.
        if (decision.wordsVersion !in PersonDecision.CALLING_VERSIONS) {
            excluded = excluded + (declined - restored)
        }
        // Close the open records of excluded people.
        excluded.forEach { id ->
            if (records.any { it.peerId == id && it.revokedAtMs == null }) {
                records = closeOpen(records, id, atMs)
                queue(id, false)
            }
        }
        project(people, me, atMs)
    }

    // True when the peer's latest record is version 4 or 6, or a version-1 record
    // following an earlier one that allowed live reading.
    private fun Saved.recordingOnly(id: String): Boolean {
        val peer = records.filter { it.peerId == id }
        val last = peer.lastOrNull() ?: return false
        // Versions 4 and 6 are treated as recording-only no matter what came before.
        if (last.wordsVersion in setOf(4, 6)) return true
        // For example, records with versions 2 then 1 return true if version 2 allows live
        // reading.
        return last.wordsVersion == 1 &&
            peer.dropLast(1).any { ConsentWords.allowsLiveReading(it.wordsVersion) }
    }

    /**
     * Closes open records whose owner no longer matches the owner derived
     * for that person now.
     */
    private fun Saved.invalidateChangedOwners(
        people: List<Person>,
        me: Person,
        atMs: Long,
    ) {
        people.distinctBy(Person::id).forEach { person ->
            val record = records.lastOrNull {
                it.peerId == person.id && it.revokedAtMs == null
            } ?: return@forEach
            val currentOwner =
                ConsentWords.universalOwners(me, listOf(person), personDecision?.archive).firstOrNull()
            // Without a derived owner, a board archive leaves the record as it is.
            if (currentOwner == null && boardArchive() != null) return@forEach
            // Only records of version 5 or higher carry an owner to compare; older open records
            // stay open even when the owner changes.
            if (record.wordsVersion >= 5 && record.ownerId != currentOwner?.id) {
                records = closeOpen(records, person.id, atMs)
                ownerReview = ownerReview + person.id
                queue(person.id, newAgreement = false)
            }
        }
    }

    /**
     * Reconciles the current call-list owners with the current Global Decision.
     */
    private fun Saved.project(
        people: List<Person>,
        me: Person,
        atMs: Long,
        includeFailures: Boolean = false,
    ) {
        // Nothing is projected without a usable person decision.
        if (!hasUsablePersonDecision()) return
        // Skip while a stop-everyone is still pending.
        if (personOutbox.any { it.operation == "stop-everyone" }) return
        // Only project when the person decision agreed universally.
        if (personDecision != null &&
            personDecision?.universal != "agreed"
        ) return
        val decision = universal.lastOrNull()?.takeIf { it.revokedAtMs == null }
            ?: return
        people.distinctBy(Person::id).forEach { person ->
            val owner = owner(me, person) ?: return@forEach
            val id = person.id
            if (!canProject(id) || owner.id !in decision.ownerIds ||
                id in excluded || id in pausedCalls
            ) return@forEach
            if (!includeFailures && id in failures) return@forEach
            // Only words outside CALLING_VERSIONS can be swapped: a peer whose latest record is
            // recording-only gets version 6 instead of the decision's version.
            val wordsVersion = if (
                decision.wordsVersion in PersonDecision.CALLING_VERSIONS || !recordingOnly(id)
            ) decision.wordsVersion else 6
            val currentRecord = records.lastOrNull { it.peerId == id && it.revokedAtMs == null }
            // Keep the open record when it already matches this owner and these words.
            if (currentRecord?.ownerId == owner.id &&
                (id !in failures) && (
                currentRecord.wordsVersion == wordsVersion ||
                    (currentRecord.agreementId != null &&
                        currentRecord.wordsVersion in setOf(7, 8) &&
                        wordsVersion in setOf(7, 8)
                    )
                )
            ) return@forEach
            // closeOpen runs first, so each peer has at most one open record after projection.
            records = closeOpen(records, id, atMs) + ConsentRecord(
                peerId = id,
                wordsVersion = wordsVersion,
                agreedAtMs = atMs,
                agreementId = UUID.randomUUID().toString(),
                ownerId = owner.id,
            )
            ownerReview = ownerReview - id
            queue(id, newAgreement = true)
        }
    }

    /** Closes every open record and revokes the active universal decision. */
    fun stopEveryone(atMs: Long = System.currentTimeMillis()): Boolean = change(false) {
        // The set keeps each peer once, so each peer is closed and queued a single time.
        val peers = records.filter { it.revokedAtMs == null }.map { it.peerId }.toSet()
        peers.forEach { id ->
            records = closeOpen(records, id, atMs)
            queue(id, newAgreement = false)
        }
        // With an empty list, the stored decision has no owners and is revoked when it is made, so
        // a later agreement starts a new generation.
        universal = if (universal.isEmpty()) {
            // With no universal decision yet, store an already revoked one.
            listOf(UniversalDecision(emptySet(), 8, atMs, atMs))
        } else {
            universal.dropLast(1) + universal.last().copy(revokedAtMs = atMs)
        }
        // This matches deferUniversal, so stopping also defers the universal prompt.
        deferredVersion = 8
    }

}
