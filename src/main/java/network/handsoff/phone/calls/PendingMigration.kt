/*
 * Pairs a migration id with its PersonDecision and converts both to and from nested maps, leaving
 * the decision's own fields to PersonDecision.
 */
package network.handsoff.phone.calls

/** A pending migration together with its person decision. */
internal data class PendingMigration(val id: String, val decision: PersonDecision) {
    fun tree(): Map<String, Any?> =
        mapOf<String, Any?>("id" to id, "decision" to decision.tree())

    companion object {
        // Throws if id or the decision map is absent, because both use !!.
        fun from(m: Map<String, Any?>): PendingMigration =
            PendingMigration(str(m, "id")!!, PersonDecision.from(map(m, "decision")!!))
    }
}
