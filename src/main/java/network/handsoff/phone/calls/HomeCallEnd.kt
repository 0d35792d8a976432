package network.handsoff.phone.calls

/**
 * The home device's half of a call's ENDING: posts the end notice once per call and reports
 * troubled calls.
 */
object HomeCallEnd {
    // The call currently standing on this device, and the last one whose ending was posted.
    private var currentSession: CallSession? = null

    private var endedSession: CallSession? = null

    @Synchronized
    fun begin(session: CallSession?) {
        currentSession = session
    }

    /**
     * Record [session]'s ENDING — may be called on every state transition; acts only once the phase
     * is [CallPhase.Ended].
     */
    @Synchronized
    fun ended(session: CallSession) {
        // Any phase other than Ended returns early, so calling this on every transition is
        // harmless.
        val ending = session.ui.value.phase as? CallPhase.Ended ?: return
        val troubled = session.ui.value.troubled

        // Notify only for the call that is CURRENT, and only once per call.
        if (currentSession === session && endedSession !== session) {
            endedSession = session
            LiveCalls.clearNotice()
            // null when there is nothing to tell.
            val notice = callEndNotice(session.role, ending)
            if (notice != null) LiveCalls.postNotice(notice)
        }

        if (!troubled) return

        // A report already held for this call is only sent once the session is torn down.
        val callEndKey = AutoReport.callEndKey(session.supportCallId)
        // With a report already held, nothing is gathered; before teardown, the call does nothing.
        if (Hon.holdsReport(callEndKey)) {
            if (session.tornDown) Hon.reportCall(callEndKey, session.supportCallId)
            return
        }
        // Gather the bundle once per call; send it and forget it on teardown.
        val bundle = gathered.getOrPut(session.supportCallId) { Hon.bundleOf(session) }
        if (session.tornDown) {
            gathered.remove(session.supportCallId)
            Hon.reportCall(callEndKey, session.supportCallId, null, bundle)
        }
    }

    /**
     * Bundles gathered per support call id, keeping only the eight most recently added.
     */
    private val gathered = object : LinkedHashMap<String, Map<String, Any>>() {
        // Adding a ninth id evicts the oldest entry, so an ended call that never tears down cannot
        // grow the map past eight.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Map<String, Any>>?) = size > 8
    }
}
