/*
 * Deferred action that reports the end of call id to the session api.
 */
package network.handsoff.phone.calls

internal class EndNotifier(
    private val session: CallSession,
    private val id: String,
    private val end: CallPhase.Ended,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Only FAR_AUDIO_GONE sends a reason; every other end kind sends null.
        session.api.ended(id, if (end.kind == EndKind.FAR_AUDIO_GONE) "far_audio_gone" else null)
    }
}
