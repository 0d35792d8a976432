package network.handsoff.phone.calls

import network.handsoff.phone.MiniJson
import network.handsoff.phone.ui.FaceBook

/** Your people list, remembered on the phone in the key-value store. */
internal class PeopleCache(private val kv: KeyValueStore, private val key: String) {
    /**
     * A missing key gives an empty list; entries that are not maps, or that Person.from rejects,
     * are dropped.
     */
    fun load(): List<Person> = kv.get(key)
        ?.let { Json.list(it) }?.mapNotNull { (it as? Map<String, Any?>)?.let(Person::from) }
        .orEmpty()

    /**
     * Only these four fields are kept, so other Person fields are lost across a save and load.
     */
    fun save(people: List<Person>) = kv.put(key, MiniJson.encode(people.map { p ->
        mapOf("id" to p.id, "name" to p.name, "archiveOwner" to p.archiveOwner, "callingHandle" to p.callingHandle)
    }))

    /** A complete answer is stored and its faces settled; returns the rows to show. */
    fun take(answer: RowByRow<Person>, showing: List<Person>, me: String): List<Person> {
        // Partial answers are never stored, so the cache is not replaced by an incomplete list.
        if (answer.complete) {
            save(answer.rows)
            FaceBook(kv).settle(answer.rows, me)
        }
        return answer.shown(showing) { it.id }
    }
}
