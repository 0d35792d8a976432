/*
 * Builds a peer's consent state from a decoded JSON map, reading fields through the bool, long and
 * str helpers and turning timestamp strings into epoch milliseconds.
 */
package network.handsoff.phone.calls

import java.time.Instant
import java.time.format.DateTimeParseException

/** A peer's consent state, read from a JSON map. Pure data. */
data class PeerConsent(
    val agreed: Boolean,
    val version: Int,
    val agreedAtMs: Long?,
    val revokedAtMs: Long?,
    val atMs: Long,
    val agreementId: String? = null,
    val requestId: String? = null,
    val closeReason: String? = null,
    val previousRevokedAtMs: Long? = null
) {
    companion object {
        /**
         * Returns null for a null map or when agreed or version cannot be read; every other field
         * is optional.
         */
        fun from(m: Map<String, Any?>?): PeerConsent? {
            if (m == null) return null
            val agreed = bool(m, "agreed") ?: return null
            val version = long(m, "version")?.toInt() ?: return null
            // Unlike the other timestamps, a missing or unparsable at falls back to 0L instead of
            // null.
            return PeerConsent(
                agreed, version,
                time(str(m, "agreedAt")),
                time(str(m, "revokedAt")),
                time(str(m, "at")) ?: 0L,
                str(m, "agreementId"),
                str(m, "requestId"),
                str(m, "closeReason"),
                time(str(m, "previousRevokedAt"))
            )
        }

        /**
         * Parses the text as an ISO-8601 instant; null text or a DateTimeParseException both yield
         * null.
         */
        private fun time(text: String?): Long? =
            try { text?.let { Instant.parse(it).toEpochMilli() } } catch (_: DateTimeParseException) { null }
    }
}
