/*
 * Holds one peer's stop cutoff within a call and converts it to and from maps: toTree writes every
 * field into an ordered map, fromTree reads such a map back, and body builds a smaller map with
 * only the values that are set.
 */
package network.handsoff.phone.record

data class StopCutoff(
    val callId: String,
    val peerId: String,
    val at: Double,
    val seconds: Double,
    val serverAt: Double? = null,
    val uncertainty: Double? = null,
    val agreementId: String? = null,
    val stopId: String? = null,
) {
    /**
     * Every key is written in declaration order, with null for unset optional fields.
     */
    fun toTree(): Map<String, Any?> =
        linkedMapOf<String, Any?>().apply {
            put("callId", callId)
            put("peerId", peerId)
            put("at", at)
            put("seconds", seconds)
            put("serverAt", serverAt)
            put("uncertainty", uncertainty)
            put("agreementId", agreementId)
            put("stopId", stopId)
        }

    /**
     * agreementScoped is always true, and callId and peerId are never included.
     */
    fun body(): Map<String, Any> =
        linkedMapOf<String, Any>(
            "at" to at,
            "seconds" to seconds,
            "agreementScoped" to true,
        ).apply {
            agreementId?.let { put("agreementId", it) }
            stopId?.let { put("stopId", it) }
            // serverAt and uncertainty are sent only as a pair; if either is null, both are left
            // out.
            if (serverAt != null && uncertainty != null) {
                put("serverAt", serverAt)
                put("uncertainty", uncertainty)
            }
        }

    companion object {
        fun fromTree(m: Map<String, Any?>): StopCutoff? {
            // A missing or wrongly typed callId, peerId, at or seconds makes the result null,
            // while bad optional values just become null.
            val callId = m["callId"] as? String ?: return null
            val peerId = m["peerId"] as? String ?: return null
            val at = Json.asDouble(m["at"]) ?: return null
            val seconds = Json.asDouble(m["seconds"]) ?: return null
            return StopCutoff(
                callId = callId,
                peerId = peerId,
                at = at,
                seconds = seconds,
                serverAt = Json.asDouble(m["serverAt"]),
                uncertainty = Json.asDouble(m["uncertainty"]),
                agreementId = m["agreementId"] as? String,
                stopId = m["stopId"] as? String,
            )
        }
    }
}
