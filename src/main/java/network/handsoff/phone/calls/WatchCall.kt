package network.handsoff.phone.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

/**
 * Polls the switchboard for events on call [id], starting after [after], and applies each one
 * until [scope] is no longer active, the session is done, or the call reaches a terminal or
 * ended state. A 404/401 means the switchboard no longer knows the call and ends the loop;
 * other switchboard errors back off (capped at 10 s) and retry.
 */
internal suspend fun CallSession.watchCall(scope: CoroutineScope, id: String, after: String) {
    var cursor = after
    var failures = 0
    while (scope.isActive && !done) {
        val event = try {
            api.events(id, cursor)
        } catch (e: SwitchboardError) {
            if (e.status == 404 || e.status == 401) {
                // The switchboard has dropped the call: stop ringback and mark the UI ended.
                note("poll ended status=${e.status}: the switchboard no longer knows this call")
                ringbackFinished = true
                ringback.stop()
                _ui.update { it.copy(ended = true) }
                return
            }
            // Ringback also stops on any other switchboard error, before the retry wait.
            ringback.stop()
            // Backoff grows 2 s per consecutive failure: 2, 4, 6, 8, then 10 s from the fifth on.
            delay(minOf(10, ++failures * 2) * 1000L)
            continue
        }
        // The session may have finished during the request; the event is then dropped unapplied.
        if (done) return
        cursor = event.state
        note("state ${event.state}")
        apply(event)
        if (event.terminal || event.ended) return
        if (crossedWaiting && !liveBacked && !done) {
            // Still waiting on the crossed call: pause a second and poll again from an empty cursor.
            cursor = ""
            delay(1000)
        }
        // Any event applied without ending the loop resets the backoff count.
        failures = 0
    }
}
