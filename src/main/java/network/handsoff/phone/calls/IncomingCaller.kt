/*
 * Looks the caller up by id in the cached people list and refreshes the list at most once if the
 * caller is missing. Every null result is preceded by exactly one notice: refreshFailed when the
 * list could not be read or is incomplete, and unknown when a complete list lacks the caller.
 */
package network.handsoff.phone.calls

/**
 * Who is ringing: the caller named by the ring, matched by id against your
 * people, with the list read again once when the caller is not in it.
 */
class IncomingCaller(
    private val cachedPeople: () -> List<Person>,
    private val refresh: suspend () -> Boolean,
    private val refreshFailed: () -> Unit,
    private val unknown: () -> Unit,
    private val peopleComplete: () -> Boolean,
) {
    /** The caller as your people list has them, or null (after a notice) when it can't be told. */
    suspend fun resolve(caller: Person): Person? {
        cachedPeople().firstOrNull { it.id == caller.id }?.let { return it }
        // A failed refresh ends the lookup without a second search of the cached list.
        if (!refresh()) {
            refreshFailed()
            return null
        }
        cachedPeople().firstOrNull { it.id == caller.id }?.let { return it }
        // Only a complete list proves the caller is not one of your people.
        if (peopleComplete()) unknown() else refreshFailed()
        return null
    }
}
