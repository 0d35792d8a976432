/*
 * Creates one observation queue on first use, kept in preferences, and adds each ring observation
 * under the signed-in user's id before launching a background flush to the client; the send step
 * throws a cancellation once a different user is signed in.
 */
package network.handsoff.phone.calls

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import network.handsoff.phone.Probe

object CallHistoryRuntime {
    private var queue: ObservationQueue? = null

    /**
     * Synchronized so that concurrent first calls build only one queue over the same store.
     */
    @Synchronized
    fun observations(context: Context): ObservationQueue {
        val existing = queue
        if (existing != null) return existing
        val store: KeyValueStore = PrefsKeyValueStore(context.applicationContext, "hon_history")
        return ObservationQueue(store).also { queue = it }
    }

    fun observe(context: Context, observation: RingObservation) {
        // With no signed-in user, nothing is queued.
        val me = Hon.identity.me()?.id ?: return
        try {
            val queue = observations(context)
            queue.add(me, observation)
            Hon.scope.launch {
                queue.flush(me, System.currentTimeMillis() / 1000.0) { buffered, key ->
                    if (Hon.identity.me()?.id != me) throw CancellationException("identity changed")
                    Hon.client.observed(buffered, key)
                }
            }
        } catch (e: Exception) {
            // A failure while queueing or launching is only logged and never reaches the caller.
            Probe.log.line("history observation could not be kept")
        }
    }

    fun refused(context: Context, callId: String, reason: String) {
        observe(context, RingObservation(
            callId,
            "refused",
            System.currentTimeMillis() / 1000.0,
            reason,
        ))
    }
}
