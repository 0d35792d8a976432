/*
 * Converts edition map fields into instants, returning null rather than throwing when a value is
 * absent, of another type, or unparseable.
 */
package network.handsoff.phone.calls

import java.time.DateTimeException
import java.time.Instant
import java.time.OffsetDateTime

/**
 * Reads an edition's instants: ISO-8601 strings, or numbers as epoch seconds.
 */
internal object EditionTime {
    /**
     * A Number is scaled to milliseconds before conversion, so 1.5 gives 1500 ms.
     */
    fun read(m: Map<String, Any?>, key: String): Instant? = when (val value = m[key]) {
        is String -> parse(value)
        is Number -> Instant.ofEpochMilli((value.toDouble() * 1000.0).toLong())
        else -> null
    }

    fun parse(s: String): Instant? =
        try {
            Instant.parse(s)
        } catch (e: DateTimeException) {
            try {
                OffsetDateTime.parse(s).toInstant()
            } catch (e: DateTimeException) {
                null
            }
        }
}
