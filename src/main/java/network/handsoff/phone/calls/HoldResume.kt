package network.handsoff.phone.calls

import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * How a RESUME waits for the server's answer.
 *
 * [ask] waits with NO local deadline, traces once the wait goes long, and treats a late answer
 * exactly as it would a fast one.
 */
object HoldResume {
    /** After this the owed answer is late, so it is traced — but the wait goes on. */
    const val SLOW_AFTER_MS = 5_000L

    /**
     * Ask permission to resume [session].
     *
     * Returns false when the session was not held and there was nothing to ask, true once an answer
     * (a grant, a refusal or a failure) was handled. Each step is reported through
     * [CallSession.traceResume].
     *
     * [setActive] is the exchange and may suspend indefinitely; it returns a refusal, or null for a
     * grant. [resumeThroughTelecom] fires at most once, on a granted answer while the call is still
     * held.
     */
    suspend fun ask(
        session: CallSession,
        setActive: suspend () -> String?,
        resumeThroughTelecom: () -> Unit,
    ): Boolean {
        // With no hold there is nothing to resume, so the flag is never set and never needs
        // clearing.
        if (!session.ui.value.held) {
            session.traceResume("resume-ignored held=false")
            return false
        }

        session.traceResume("resume-asked")
        // Marks the request in flight until the answer is handled.
        session.resumeAsking(true)
        try {
            // Outer try turns an exchange failure into a refusal, so a throw traces as
            // resume-refused instead of escaping.
            val answer = try {
                coroutineScope {
                    // Only traces; the exchange goes on past 5000 ms with no timeout.
                    val slow = launch {
                        delay(SLOW_AFTER_MS)
                        session.traceResume("resume-slow after=${SLOW_AFTER_MS}ms")
                    }
                    try {
                        Answer(setActive())
                    } finally {
                        // Cancel the timer so coroutineScope does not sit out the rest of the 5000
                        // ms delay after a fast answer.
                        slow.cancel()
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the caller is not swallowed into a refusal.
                throw e
            } catch (e: Exception) {
                Answer("${e.javaClass.simpleName}: ${e.message}")
            }

            when {
                answer.refusal != null -> {
                    session.traceResume("resume-refused result=${answer.refusal}")
                }
                // A grant can arrive after the call ended or was resumed some other way, so the
                // state is checked again after the wait.
                session.isOver() -> {
                    session.traceResume("resume-granted ignored=ended")
                }
                !session.ui.value.held -> {
                    session.traceResume("resume-granted ignored=not-held")
                }
                else -> {
                    session.traceResume("resume-granted")
                    resumeThroughTelecom()
                }
            }
        } finally {
            // Cleared on every path, including cancellation, so the session is never left asking.
            session.resumeAsking(false)
        }
        return true
    }

    /** What [ask]'s `setActive` said: a refusal (or the failure that stood in for one), or null for a grant. */
    private class Answer(val refusal: String?)
}
