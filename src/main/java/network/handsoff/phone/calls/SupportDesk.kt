package network.handsoff.phone.calls

import kotlinx.coroutines.flow.StateFlow

/**
 * Where support reports go: what the support button and sheet read, and how
 * Hon files, joins, sends and clears the reports it holds.
 */
interface SupportDesk {
    /** Bumped whenever a report's state changes, so the sheet redraws. */
    val revision: StateFlow<Int>

    fun lastOutsideId(): String?

    fun button(callId: String?): SupportButton

    fun line(callId: String?): String

    suspend fun contact(callId: String)

    suspend fun contactOutside(kind: String, code: String?, name: String?): String?

    /** Files one call's report under [key]; true once it is kept. */
    fun fileCall(key: String, callId: String, bundle: Map<String, Any?>?): Boolean

    /** Files a report with no call behind it; its id, or null when not kept. */
    fun fileOutside(key: String, kind: String, name: String?, about: String?, failure: String?): String?

    suspend fun sendWaiting()

    /** Joins the recordings' upload state to [callId]'s report. */
    suspend fun joinUpload(callId: String?)

    /** The trouble behind [key] went away. */
    fun cleared(key: String)

    /** Whether a report filed under [key] is already kept. */
    fun isReported(key: String): Boolean
}
