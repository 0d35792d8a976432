package network.handsoff.phone.calls

import java.time.Instant

/**
 * One edition of a call's summary, built from a decoded answer row by [from].
 */
data class EditionRow(
    val callId: String,
    val with: String,
    val startedAt: Instant,
    val version: Int,
    val readyAt: Instant,
    val read: Boolean,
) {
    companion object {
        fun from(m: Map<String, Any?>): EditionRow? {
            val callId = m["callId"] as? String ?: return null
            // `with` may be a plain string or a map carrying `name`. When both are empty or
            // absent, the row still reads, as [EditionWords.UNNAMED].
            val with = (m["with"] as? String).orEmpty().ifEmpty {
                ((m["with"] as? Map<String, Any?>)?.get("name") as? String)?.takeIf { it.isNotEmpty() }
                    ?: EditionWords.UNNAMED
            }
            // A version must be a whole number in Int range, so 2.0 is accepted while 2.5 or a
            // string rejects the whole row.
            val version = int(m["version"]) ?: return null
            val readyAt = EditionTime.read(m, "readyAt") ?: return null
            // `startedAt` is not required to read an edition, only for showing when
            // the call happened.
            val startedAt = EditionTime.read(m, "startedAt") ?: readyAt
            // A missing `read` counts as unread, but any value that is not a Boolean rejects the
            // row rather than guessing.
            val read = when (val raw = m["read"]) {
                null -> false
                is Boolean -> raw
                else -> return null
            }
            return EditionRow(callId, with, startedAt, version, readyAt, read)
        }

        // Only whole numbers within Int range are accepted; anything else is not a version.
        internal fun int(v: Any?): Int? = when (v) {
            is Long -> v.takeIf { it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() }?.toInt()
            is Double -> v.takeIf { it == Math.rint(it) && it in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble() }
                ?.toInt()
            else -> null
        }

        /**
         * Reads the answer row by row.
         *
         * A body that cannot be read at all fails with a [SwitchboardError].
         */
        fun listing(body: String): EditionListing =
            RowByRow.read(Json.list(body), ::from)
                ?.let { EditionListing(it.rows, it.complete) }
                ?: throw SwitchboardError(0, "unreadable answer from editions")
    }
}
