/*
 * Deferred action that tells the session api that call id is ready.
 */
package network.handsoff.phone.calls

internal class ReadyNotifier(
    private val session: CallSession,
    private val id: String,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        session.api.ready(id)
    }
}
