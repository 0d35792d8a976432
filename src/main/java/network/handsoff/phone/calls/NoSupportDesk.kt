/*
 * A SupportDesk that does nothing: every query returns a fixed answer (no id, empty text, nothing
 * filed or reported) and every action returns at once.
 */
package network.handsoff.phone.calls

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object NoSupportDesk : SupportDesk {
    /**
     * Exposed only as a read-only StateFlow and held nowhere else, so the revision stays 0 and
     * collectors never see a change.
     */
    override val revision: StateFlow<Int> = MutableStateFlow(0)

    override fun lastOutsideId(): String? = null

    /**
     * Every call id, null included, gets OFFERED.
     */
    override fun button(callId: String?): SupportButton = SupportButton.OFFERED

    override fun line(callId: String?): String = ""

    override suspend fun contact(callId: String) {}

    override suspend fun contactOutside(kind: String, code: String?, name: String?): String? = null

    override fun fileCall(key: String, callId: String, bundle: Map<String, Any?>?): Boolean =
        false

    override fun fileOutside(key: String, kind: String, name: String?, about: String?, failure: String?): String? =
        null

    override suspend fun sendWaiting() {}

    override suspend fun joinUpload(callId: String?) {}

    override fun cleared(key: String) {}

    /**
     * Nothing is ever filed, so every key reads as unreported.
     */
    override fun isReported(key: String): Boolean = false
}
