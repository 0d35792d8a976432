package network.handsoff.phone.calls

/**
 * A desk that files nothing: every call reports not filed or no id, and the suspend calls return
 * at once.
 */
object NoSupportDesk : SupportDesk {
    override fun fileCall(key: String, callId: String, bundle: Map<String, Any?>?): Boolean =
        false

    override fun fileOutside(key: String, kind: String, name: String?, about: String?, failure: String?): String? =
        null

    override suspend fun sendWaiting() {}

    override suspend fun joinUpload(callId: String?) {}

    override fun cleared(key: String) {}
}
