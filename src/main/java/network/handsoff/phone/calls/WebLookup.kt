package network.handsoff.phone.calls

import java.time.Instant

/**
 * What the switchboard says a code it has stored is for.
 */
data class WebLookup(
    val brand: String,
    val platform: String,
    val askedAt: Instant,
) {
    companion object {
        /** The three fields, or nothing: a field of the wrong shape or a missing or unreadable
         * `askedAt` gives `null`. A missing brand or platform is read as empty. */
        fun from(m: Map<String, Any?>): WebLookup? {
            // A brand that is present but not a string rejects the whole lookup; only an absent or
            // null one becomes empty.
            val brand = when (val v = m["brand"]) {
                null -> ""
                is String -> v
                else -> return null
            }
            val platform = when (val v = m["platform"]) {
                null -> ""
                is String -> v
                else -> return null
            }
            // Unlike a browser's times, askedAt is required, because the question's detail says
            // how long ago it asked.
            return WebLookup(brand, platform, EditionTime.read(m, "askedAt") ?: return null)
        }
    }
}
