/*
 * Turns pending state under the calls folder into at most one Home failure card: a call awaiting
 * salvage becomes a CallWaiting ask, a refused upload becomes an UploadRefused ask, and pick
 * chooses between them.
 */
package network.handsoff.phone.ui

import java.io.File

import network.handsoff.phone.core.Failure
import network.handsoff.phone.record.SalvagePending
import network.handsoff.phone.record.UploadFolder

/**
 * Disk-backed Home failure truth.
 */
object HomeFailures {
    /**
     * Only the first waiting entry counts, and null means none is waiting; by default isLive
     * reports no call as live.
     */
    fun callWaiting(calls: File, isLive: (String) -> Boolean = { false }): OutsideAsk? =
        SalvagePending.waiting(calls, isLive).firstOrNull()?.let { (_, pending) ->
            OutsideAsk(Failure.CallWaiting, "salvage", pending.callId, pending.peerName, pending.startedAtMs)
        }

    /**
     * Only the last refused entry counts, optionally narrowed to personId.
     */
    fun uploadRefused(calls: File, personId: String? = null): OutsideAsk? =
        UploadFolder.refused(calls, personId).lastOrNull()?.let {
            OutsideAsk(Failure.UploadRefused, "upload", it.name)
        }

    /** A waiting call takes precedence over an upload refusal. */
    fun pick(waiting: OutsideAsk?, refused: OutsideAsk?): OutsideAsk? = waiting ?: refused
}
