/*
 * Deferred step that starts the session recorder for one call and leaves the returned handle in a
 * shared Ref holder, so the creator can read it after invoking the step.
 */
package network.handsoff.phone.calls

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import network.handsoff.phone.seams.BeginState
import network.handsoff.phone.seams.CallClock
import network.handsoff.phone.seams.RecordingConsent
import network.handsoff.phone.seams.RecordingHandle

internal class RecorderAcquirer(
    private val begun: Ref.ObjectRef<RecordingHandle?>,
    private val session: CallSession,
    private val id: String,
    private val consent: RecordingConsent,
) : suspend (CoroutineScope) -> Unit {
    // Starts recording from the call's start clock; the handle is handed back through [begun].
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Any earlier handle in begun is overwritten. The first BeginState flag is set when the
        // session is muted or held, and the hold cause is sent only while inHold is true,
        // otherwise null.
        begun.element =
            session.recorder.begin(
                CallClock(
                    id,
                    session.startElapsedMs,
                    session.startWallMs,
                ),
                consent,
                BeginState(session.muted || session.held, if (session.inHold) session.holdCause else null),
            )
    }
}
