/*
 * Holds one calls-log row and builds it from a loosely typed map. The from function reads each key
 * in turn and returns null at the first required field it cannot get, while optional fields may be
 * absent.
 */
package network.handsoff.phone.calls

/** One calls-log row. */
data class CallRecord(
    val id: String,
    val direction: String,
    val with: Person?,
    val startedAt: Double,
    val durationSeconds: Int?,
    val outcome: String,
    val reason: String?,
    val kind: String? = null,
    val cannotRecord: Boolean? = null,
) {
    companion object {
        /** Returns null when id, direction, startedAt or outcome is missing. */
        fun from(m: Map<String, Any?>): CallRecord? {
            val id = str(m, "id") ?: return null
            val direction = str(m, "direction") ?: return null
            val with = map(m, "with")?.let { Person.from(it) }
            val startedAt = double_(m, "startedAt") ?: return null
            // The duration is read as a long and narrowed with toInt, and a null from long_ stays
            // null rather than rejecting the row.
            val durationSeconds = long_(m, "durationSeconds")?.toInt()
            val outcome = str(m, "outcome") ?: return null
            return CallRecord(
                id,
                direction,
                with,
                startedAt,
                durationSeconds,
                outcome,
                str(m, "reason"),
                str(m, "kind"),
                bool(m, "cannotRecord"),
            )
        }
    }
}
