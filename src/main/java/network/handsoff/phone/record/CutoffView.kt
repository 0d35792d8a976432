package network.handsoff.phone.record

/**
 * One party's cutoff as the server holds it. [at] and [seconds] are always present; the
 * remaining fields may be absent, and [uncertainty] is the ± seconds asserted on [at] when
 * known. [stopId] is the speaker's recording-stop id.
 */
data class CutoffView(
    val at: Double,
    val seconds: Double,
    val receivedAt: Double? = null,
    val serverAt: Double? = null,
    val uncertainty: Double? = null,
    val stopId: String? = null,
) {
    /**
     * Absent optional fields are written as explicit null entries, so the key set is always the
     * same six keys.
     */
    fun toTree(): Map<String, Any?> = linkedMapOf(
        "at" to at,
        "seconds" to seconds,
        "receivedAt" to receivedAt,
        "serverAt" to serverAt,
        "uncertainty" to uncertainty,
        "stopId" to stopId,
    )

    companion object {
        // Returns null unless the value is an object with numeric at and seconds. Optional fields
        // that are absent or of the wrong type become null instead of failing the view.
        fun fromTree(v: Any?): CutoffView? {
            val o = Json.asObject(v) ?: return null
            return CutoffView(
                at = Json.asDouble(o["at"]) ?: return null,
                seconds = Json.asDouble(o["seconds"]) ?: return null,
                receivedAt = Json.asDouble(o["receivedAt"]),
                serverAt = Json.asDouble(o["serverAt"]),
                uncertainty = Json.asDouble(o["uncertainty"]),
                stopId = o["stopId"] as? String,
            )
        }
    }
}
