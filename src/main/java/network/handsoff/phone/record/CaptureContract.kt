package network.handsoff.phone.record

import network.handsoff.phone.ManifestJson

/**
 * The capture contract a marker carries: where the first sample and the conversation
 * opening fell, in seconds.
 */
data class CaptureContract(
    val firstSampleSeconds: Double? = null,
    val firstSampleUnknown: Boolean = false,
    val openedSeconds: Double? = null,
    /** Non-null when the capture block could not be read; such a capture is held at upload. */
    val malformed: String? = null,
) {
    companion object {
        const val KEEP = 0.01  // keep.seconds — the contract's own tap frame
        const val LEAD_MS = 10L

        fun parse(v: Any?): CaptureContract {
            val o = Json.asObject(v) ?: return CaptureContract(malformed = "capture unreadable")
            if (o["malformed"] != null) return CaptureContract(malformed = "capture unreadable")
            val keep = Json.asObject(o["keep"])
            // Only an integral contract of exactly 1 is accepted; a fractional 1.0 fails, so a
            // changed number type fails closed.
            val sound = (o["contract"] is Int || o["contract"] is Long) &&
                (o["contract"] as? Number)?.toLong() == 1L
            val role = o["role"] == "callee"
            // The tap frame and the keep amount must both equal KEEP exactly; any other value
            // marks the capture unreadable.
            val regime = parseSeconds(o["tapSeconds"]) == KEEP
            val bound = keep?.get("rule") == "own-tap"
            val amount = parseSeconds(keep?.get("seconds")) == KEEP
            // The key must be present; its value may be null or a valid number of seconds.
            val seam = o.containsKey("openedSeconds") &&
                (o["openedSeconds"] == null || parseSeconds(o["openedSeconds"]) != null)
            // Exactly one signal may be present — both at once is an impossible state.
            val signal = o.containsKey("firstSampleSeconds") != o.containsKey("firstSampleUnknown")
            // A firstSampleUnknown key, when present, must be true; an explicit false is rejected.
            val sticky = !o.containsKey("firstSampleUnknown") || o["firstSampleUnknown"] == true
            // A known first sample must fall at or after KEEP seconds; an unparseable value
            // becomes -1.0 and fails.
            val founded = o["firstSampleSeconds"] == null ||
                (parseSeconds(o["firstSampleSeconds"]) ?: -1.0) >= KEEP
            // Any failed rule yields only the malformed marker, never a partly filled contract.
            if (!sound || !role || !regime || !bound || !amount || !seam || !signal || !sticky || !founded) {
                return CaptureContract(malformed = "capture unreadable")
            }
            return CaptureContract(
                firstSampleSeconds = parseSeconds(o["firstSampleSeconds"]),
                firstSampleUnknown = o["firstSampleUnknown"] == true,
                openedSeconds = parseSeconds(o["openedSeconds"]),
            )
        }

        /** A finite non-negative number of seconds, or null. */
        private fun parseSeconds(o: Any?): Double? =
            (o as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= 0 }
    }

    /** The contract as a JSON tree; `openedSeconds` is always present, possibly null. */
    fun toTree(): Map<String, Any?> {
        // A malformed contract writes only the marker, so parse reads it back as malformed.
        if (malformed != null) return mapOf("contract" to 1, "malformed" to malformed)
        val map = linkedMapOf<String, Any?>(
            "contract" to 1,
            "role" to "callee",
            "tapSeconds" to KEEP,
            "keep" to mapOf("seconds" to KEEP, "rule" to "own-tap"),
            "openedSeconds" to (openedSeconds ?: ManifestJson.Null),
        )
        // Exactly one of the two signal keys is written, matching the rule parse enforces.
        if (firstSampleUnknown) map["firstSampleUnknown"] = true
        else map["firstSampleSeconds"] = firstSampleSeconds ?: ManifestJson.Null
        return map
    }
}
