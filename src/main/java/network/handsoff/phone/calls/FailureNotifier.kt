/*
 * Deferred action that reports call id as failed, with the reason fixed at construction.
 */
package network.handsoff.phone.calls

internal class FailureNotifier(
    private val session: CallSession,
    private val id: String,
    private val failedReason: String,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        session.api.failed(id, failedReason)
    }
}
