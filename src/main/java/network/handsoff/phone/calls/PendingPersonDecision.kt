/*
 * Records a pending person-decision operation with an optional peer id and, by default, a random
 * UUID id, and converts it to and from a flat map.
 */
package network.handsoff.phone.calls

import java.util.UUID

/** A person decision operation that is still pending. */
internal data class PendingPersonDecision(
    val operation: String,
    val peerId: String?,
    val id: String = UUID.randomUUID().toString()
) {
    fun tree(): Map<String, String?> =
        mapOf("operation" to operation, "peerId" to peerId, "id" to id)

    companion object {
        // Keeps the stored id rather than generating a new one; a missing operation or id throws.
        fun from(m: Map<String, Any?>): PendingPersonDecision =
            PendingPersonDecision(str(m, "operation")!!, str(m, "peerId"), str(m, "id")!!)
    }
}
