package network.handsoff.phone.calls

import java.time.Instant

data class Edition(
    val callId: String,
    val version: Int,
    val readyAt: Instant,
    val replaces: Int?,
    val sha256: String,
    val html: String,
) {
    companion object {
        /**
         * Reads an edition from a map, or null when a required field is missing or
         * has the wrong type. `replaces` and `sha256` may be absent; an absent
         * `sha256` reads as an empty string.
         */
        fun from(data: Map<String, Any?>): Edition? {
            val callId = data["callId"] as? String ?: return null
            val version = EditionRow.int(data["version"]) ?: return null
            val readyAt = EditionTime.read(data, "readyAt") ?: return null
            val replaces = data["replaces"]?.let { EditionRow.int(it) ?: return null }
            // Absent passes; PRESENT must be a string.
            val sha256 = when (val field = data["sha256"]) {
                null -> ""
                is String -> field
                else -> return null
            }
            val html = data["html"] as? String ?: return null
            return Edition(callId, version, readyAt, replaces, sha256, html)
        }
    }
}
