package network.handsoff.phone.calls

import android.app.NotificationManager

/** Pure policy; the platform reads come from [DndReads]. */
internal object RingFilter {
    /**
     * Every unreadable read yields RING; SILENCED_BY_FILTER needs a positive reading that the call
     * is silenced.
     */
    fun decide(reads: DndReads): RingVerdict {
        val filter = try {
            reads.interruptionFilter()
        } catch (e: RuntimeException) {
            // An unreadable filter is no proof that the device is silent.
            return RingVerdict(
                RingEntry.RING,
                "filter unreadable ${e.javaClass.simpleName}",
            )
        }
        return when (filter) {
            // Priority mode depends on the ring channel and the DND policy.
            NotificationManager.INTERRUPTION_FILTER_PRIORITY -> priority(reads, filter)
            // Alarms-only and total silence block calls whatever the channel or policy says.
            NotificationManager.INTERRUPTION_FILTER_ALARMS ->
                RingVerdict(RingEntry.SILENCED_BY_FILTER, "filter=$filter alarms only")
            NotificationManager.INTERRUPTION_FILTER_NONE ->
                RingVerdict(RingEntry.SILENCED_BY_FILTER, "filter=$filter total silence")
            // Anything else, including an unknown filter, lets calls ring.
            else -> RingVerdict(RingEntry.RING, "filter=$filter lets calls through")
        }
    }

    /** Decides the Priority filter from the ring channel's bypass flag and the DND policy. */
    private fun priority(reads: DndReads, filter: Int): RingVerdict {
        val channelBypass = try {
            reads.channelBypasses()
        } catch (e: RuntimeException) {
            // An unreadable channel is no proof that the call is silenced.
            return RingVerdict(
                RingEntry.RING,
                "filter=$filter channel unreadable ${e.javaClass.simpleName}",
            )
        }
        // A ring channel that bypasses DND rings whatever the policy says.
        if (channelBypass) {
            // The policy is not read once the channel bypasses DND.
            return RingVerdict(
                RingEntry.RING,
                "filter=$filter channel_bypasses=true the ring channel overrides",
            )
        }
        val policy = try {
            reads.policy()
        } catch (e: RuntimeException) {
            return RingVerdict(
                RingEntry.RING,
                "filter=$filter channel_bypasses=false " +
                    "policy unreadable ${e.javaClass.simpleName}",
            )
        }
        val evidence = "filter=$filter channel_bypasses=false " +
            "calls=${policy.callsAllowed} senders=${policy.callSenders} repeat=${policy.repeatCallers}"
        // Whether a repeat caller gets through is the system's to judge.
        if (!policy.callsAllowed && policy.repeatCallers) {
            return RingVerdict(RingEntry.RING, "$evidence only repeat callers: the system's to judge")
        }
        if (!policy.callsAllowed) {
            return RingVerdict(RingEntry.SILENCED_BY_FILTER, "$evidence calls not allowed")
        }
        // Any other sender setting is left to the system's contact match, so every path past here
        // rings.
        if (policy.callSenders == NotificationManager.Policy.PRIORITY_SENDERS_ANY) {
            return RingVerdict(RingEntry.RING, "$evidence calls from anyone")
        }
        // Matching the caller against contacts is done by the system and can't be read here.
        return RingVerdict(
            RingEntry.RING,
            "$evidence calls from contacts: the system's match, not readable here",
        )
    }

    /**
     * Drops the evidence text for callers that only need the outcome.
     */
    fun entry(reads: DndReads): RingEntry = decide(reads).entry
}
