package network.handsoff.phone.ui

import network.handsoff.phone.MiniJson
import network.handsoff.phone.calls.Json
import network.handsoff.phone.calls.KeyValueStore
import network.handsoff.phone.calls.Person

/**
 * The durable pairing memory: who wears which colour slot, keyed under the person
 * whose past it is.
 */
class FaceBook(private val kv: KeyValueStore) {

    /**
     * Settles [people] into distinct colour slots and, when [complete] is set and [me]
     * is not empty, writes the settlement back into [me]'s book entry if it changed.
     */
    fun settle(
        people: List<Person>,
        me: String,
        complete: Boolean = true,
    ): Map<String, Int> {
        // Each person keeps their own slot memory, so an empty me reads and writes a key shared by
        // every such caller.
        val key = "hon.faces.slots.$me"
        // Unreadable or missing JSON yields an empty memory, and entries whose slot is not a
        // number are dropped.
        val remembered = Json.obj(kv.get(key).orEmpty()).orEmpty()
            .mapNotNull { (id, slot) -> (slot as? Number)?.toInt()?.let { id to it } }
            .toMap()
        val slots: Map<String, Int> =
            FaceColours.allocate(people.map { it.id }, remembered.filterKeys { k ->
                people.any { it.id == k }
            })
        // Writing only on change avoids a store write when everyone kept their slot.
        if (complete && me.isNotEmpty() && slots != remembered) {
            kv.put(key, MiniJson.encode(slots))
        }
        return slots
    }
}
