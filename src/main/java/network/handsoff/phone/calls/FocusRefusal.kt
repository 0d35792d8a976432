package network.handsoff.phone.calls

/** The reason given for calls refused while do-not-disturb is on. */
const val DO_NOT_DISTURB: String = "do_not_disturb"

/**
 * Refuses calls while do-not-disturb is on and queues a missed-call notice for
 * each, delivered once a person is known.
 */
class FocusRefusal(
    private val queue: LocalMissedQueue,
    private val person: () -> String,
    private val observe: (String, String) -> Unit,
    private val claim: suspend (LocalMissedNotice) -> Boolean?,
    private val post: suspend (LocalMissedNotice) -> Boolean,
    private val now: () -> Double = { System.currentTimeMillis() / 1000.0 },
) {
    suspend fun refuse(callId: String, callerName: String) {
        // The refusal is reported before queueing so it is observed even if delivery later fails.
        observe(callId, DO_NOT_DISTURB)
        // The notice is stored with the person current at refusal, which may be blank.
        queue.add(LocalMissedNotice(callId, callerName, now(), DO_NOT_DISTURB), person())
        flush()
    }

    /** Delivers the queued notices; does nothing while no person is known. */
    suspend fun flush() {
        val person = person()
        // A blank person means none is known yet; the notices wait in the queue for a later flush.
        if (person.isBlank()) return
        queue.flush(person, claim, post)
    }
}
