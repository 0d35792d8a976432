package network.handsoff.phone.calls

import kotlinx.coroutines.sync.Mutex

/**
 * Clocks, storage probe and admission check are injected so each can be replaced.
 */
class ConsentFlow(
    private val client: SwitchboardClient,
    val store: ConsentStore,
    val declines: ConsentDeclines,
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val recordingOn: () -> Boolean = { true },
    // Monotonic clock in milliseconds.
    private val elapsedMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val trace: (String) -> Unit = {},
    // Whether the service may start now.
    private val admissionActive: () -> Boolean = { true },
    // How many bytes are free to write to. Defaults to [StorageRule]'s probe.
    private val freeBytes: () -> Long = StorageRule::freeBytes,
) {
    private val personLock = Mutex()
    private val sendLock = Mutex()

    // With recording off this is false without consulting the store.
    fun shouldAskOnHome(people: List<Person>, me: Me): Boolean =
        recordingOn() && store.shouldAskOnHome(people, me.asPerson())

    // Recording must be on and some owner must come out of the archive for the peer plus everyone
    // else; only then does the store decide. A recorded decline for the peer is handed to it.
    fun shouldAskInCall(peer: Person, people: List<Person>, me: Me): Boolean =
        recordingOn() &&
            ConsentWords.universalOwner(me.asPerson(), people + peer, store.archive) != null &&
            store.shouldAskInCall(peer, me.asPerson(), declines.declined(peer.id))

    /** Ids of those among [people] with a recorded decline. */
    private fun declined(people: List<Person>): Set<String> =
        people.filter { declines.declined(it.id) }.map { it.id }.toSet()
}
