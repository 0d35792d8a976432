package network.handsoff.phone.record

/**
 * Production [UploadKick]: kick runs the injected [now]; arm re-arms the unique [work]
 * through [UploadScheduler].
 */
class SchedulerKick(
    private val work: UniqueWork,
    private val now: () -> Unit,
) : UploadKick {
    /**
     * kick runs the injected action immediately, while arm defers to the scheduler.
     */
    override fun kick() = now()
    override fun arm() = UploadScheduler.arm(work)
}
