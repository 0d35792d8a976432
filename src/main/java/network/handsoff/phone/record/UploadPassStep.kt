package network.handsoff.phone.record

/**
 * One worker pass's whole behavior: either cede to a live phone call or run an
 * ordinary pass and schedule what follows it.
 */
internal class UploadPassStep(
    private val work: UniqueWork,
    private val liveCall: () -> Boolean,
    private val ordinary: () -> UploadPass.Outcome?,
) {
    fun run(attempt: Int, slot: Int, armed: Boolean) {
        // Follow-up work goes to the other of the two slots.
        val next = 1 - slot
        // An armed pass during a live call only re-arms and touches nothing.
        if (armed && liveCall()) {
            work.note("armed upload pass: a call is live in this process, nothing touched")
            // Re-arms the other slot so uploads resume after the call.
            UploadScheduler.arm(work, next)
            return
        }
        // Scheduled before the pass runs, so a pass that crashes or returns null still has a retry
        // queued.
        UploadScheduler.later(work, attempt + 1, slot = next)
        // A null outcome keeps that fallback retry.
        val o = ordinary() ?: return
        work.note("upload pass: sent=${o.result.sent} waiting=${o.result.waiting} " +
            "awaitingMac=${o.result.awaitingMac}")
        when (val n = o.next) {
            is UploadFollowUp.Next.Retry -> UploadScheduler.later(work, n.attempt, slot = next)
            is UploadFollowUp.Next.Poll ->
                UploadScheduler.later(work, n.attempt, n.delaySeconds, next)
            UploadFollowUp.Next.Done -> UploadScheduler.noMore(work, next)
            // Leave keeps the fallback retry scheduled above.
            UploadFollowUp.Next.Leave -> Unit
        }
    }
}
