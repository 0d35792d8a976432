/*
 * Deferred action that reports call id as answered, passing true, to the session api.
 */
package network.handsoff.phone.calls

internal class AnswerNotifier(
    private val session: CallSession,
    private val id: String,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        session.api.answered(id, true)
    }
}
