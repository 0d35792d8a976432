package network.handsoff.phone.calls

/**
 * Decides to whom the newer version of the consent words is offered.
 *
 * Nobody when the switch is off; otherwise the first person who has an owner,
 * has a current agreement below version 3, and hasn't put the offer off
 * ("not now") within the last [ASK_AGAIN_AFTER_MS].
 */
class ConsentUpgrade(private val kv: KeyValueStore) {

    /** Where the moment of the last "not now" for [peerId] is kept. */
    private fun key(peerId: String) = "hon.consent.upgrade.notNow.$peerId"

    /** Remembers that the offer for [peerId] was put off at [atMs]. */
    fun notNow(peerId: String, atMs: Long = System.currentTimeMillis()) {
        // Stored as text, so a later call for the same peer overwrites the earlier moment.
        kv.put(key(peerId), atMs.toString())
    }

    /** The person to offer the newer words to, or null. */
    fun next(
        people: List<Person>,
        me: Person,
        switchOn: Boolean,
        store: ConsentStore,
        nowMs: Long = System.currentTimeMillis(),
    ): Person? {
        if (!switchOn) return null
        // Order of people decides who is asked first; only one person is offered at a time.
        return people.firstOrNull { peer ->
            val record = store.current(peer.id)
            ConsentWords.owner(me, peer) != null &&
                record != null &&
                record.wordsVersion < 3 &&
                kv.get(key(peer.id))?.toLongOrNull()?.let {
                    // The offer comes back once a full day has passed since the last "not now", at
                    // exactly 86_400_000 ms.
                    nowMs - it >= ASK_AGAIN_AFTER_MS
                } != false
        }
    }

    companion object {
        /** One day. */
        const val ASK_AGAIN_AFTER_MS = 86_400_000L

        /**
         * The words version to offer [peerId]: 4 when the last record is version 4, or is
         * version 1 after an earlier record that allowed live reading; otherwise 3.
         */
        fun targetVersion(peerId: String, store: ConsentStore): Int {
            val list = store.history(peerId)
            // Without any history the plain version 3 is offered.
            val record = list.lastOrNull() ?: return ConsentWords.VERSION
            if (record.wordsVersion == 4) return ConsentWords.RECORDING_ONLY_VERSION
            if (record.wordsVersion == 1 &&
                list.dropLast(1).any { ConsentWords.allowsLiveReading(it.wordsVersion) }
            ) return ConsentWords.RECORDING_ONLY_VERSION
            return ConsentWords.VERSION
        }
    }
}
