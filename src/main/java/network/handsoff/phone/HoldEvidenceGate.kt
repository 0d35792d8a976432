package network.handsoff.phone

/** Decides which incoming peer reports are read around a hold. After a
 *  hold ends, reports are refused until an epoch is set or the wait is
 *  given up; on resume, reports sent before a floor are refused. */
class HoldEvidenceGate {

    private var peerSid: String? = null
    private var peerRequiresEcho = false
    private var awaitingSince = 0.0

    /** Hot-path reads; the lock is reserved for transitions and
     *  multi-field decisions. */
    @Volatile var minOffset: Double? = null
        private set
    @Volatile var awaitingEpoch = false
        private set
    @Volatile var ownEpoch = ""
        @Synchronized set
    /** Time the current resume began, or null when no resume check is
     *  running. [settleUntil] derives the settle deadline from it. */
    @Volatile var resumeAt: Double? = null
        private set
    @Volatile var floor: Double? = null
        private set

    @Synchronized fun holdBegan() { awaitingEpoch = false }

    @Synchronized
    fun holdEnded(at: Double = 0.0) {
        // Keeps the first end time, so repeated ends do not restart the epoch wait.
        if (!awaitingEpoch) { awaitingEpoch = true; awaitingSince = at }
    }

    fun setEpoch(epoch: String, at: Double): Boolean = synchronized(this) {
        ownEpoch = epoch
        if (awaitingEpoch) {
            awaitingEpoch = false
            resumeAt = at
            floor = null
            true
        } else false
    }

    /**
     * Read without the lock; with a wait of 3 s, a hold ended at 10.0 is overdue from 13.0.
     */
    fun epochOverdue(now: Double): Boolean = awaitingEpoch && now - awaitingSince >= EPOCH_WAIT_SECONDS

    /** Stops waiting for an epoch and starts a resume at [now]; returns
     *  false when no epoch was awaited. */
    fun resumeWithoutEpoch(now: Double): Boolean = synchronized(this) {
        if (awaitingEpoch) {
            awaitingEpoch = false
            resumeAt = now
            floor = null
            true
        } else false
    }

    @Synchronized
    fun beginResume(at: Double) {
        resumeAt = at
        floor = null
    }

    @Synchronized fun endCheck() { resumeAt = null }

    @Synchronized
    fun peerEchoes(peer: PeerSnapshot?): Boolean {
        // Once a peer advertises holdEcho, echo stays required even if later snapshots omit it.
        if (peer?.attributes?.get("hon.caps")?.split(' ')?.contains("holdEcho") == true) {
            peerRequiresEcho = true
        }
        return peerRequiresEcho
    }

    @Synchronized
    fun settleUntil(peer: PeerSnapshot?): Double? {
        val since = resumeAt ?: return null
        // A settle deadline applies only with our own epoch set and a peer that does not echo.
        return if (ownEpoch.isNotEmpty() && !peerEchoes(peer)) {
            since + QUARANTINE_SECONDS
        } else null
    }

    data class Admission(val read: Boolean, val floor: Double? = null)

    @Synchronized
    fun admit(
        sentAt: Double,
        echoedEpoch: String?,
        receivedAt: Double,
        peer: PeerSnapshot?,
        suspended: Boolean,
    ): Admission {
        /**
         * A new peer sid drops the floor and offset, since offsets from another sender's clock
         * would map the resume wrongly.
         */
        peer?.sid?.let {
            if (it != peerSid) {
                peerSid = it
                floor = null
                minOffset = null
            }
        }
        val offset = receivedAt - sentAt
        /**
         * The smallest received-minus-sent offset seen for this peer, gathered even from reports
         * that are refused below.
         */
        minOffset = minOf(minOffset ?: offset, offset)
        /**
         * The offset is updated before this refusal so that the waiting period still sharpens the
         * clock mapping.
         */
        if (suspended || awaitingEpoch) return Admission(false)
        val requiresEcho = peerEchoes(peer)
        if (ownEpoch.isNotEmpty()) {
            if (requiresEcho) {
                if (echoedEpoch != ownEpoch) return Admission(false)
            } else {
                if (peer == null) return Admission(false)
                // Without echoes, reports arriving within 2 s of the resume are refused outright.
                if (resumeAt != null &&
                    receivedAt <= resumeAt!! + QUARANTINE_SECONDS
                ) return Admission(false)
            }
        }
        // Without a resume or a floor, everything is read.
        if (resumeAt == null && floor == null) return Admission(true)

        /**
         * The floor is fixed once, by the first report past the checks, and held until a resume or
         * new peer clears it.
         */
        if (floor == null) {
            val bestOffset = minOffset
            floor = if (!requiresEcho && resumeAt != null && bestOffset != null) {
                // Map the resume time into the sender's clock with the
                // smallest observed sent->received offset, plus a margin.
                maxOf(sentAt, resumeAt!! - bestOffset + MAPPING_MARGIN_SECONDS)
            } else sentAt
        }
        return if (sentAt < floor!!) Admission(false, floor) else Admission(true, floor)
    }

    companion object {
        const val EPOCH_WAIT_SECONDS = 3.0
        const val MAPPING_MARGIN_SECONDS = 0.5
        const val QUARANTINE_SECONDS = 2.0
    }
}
