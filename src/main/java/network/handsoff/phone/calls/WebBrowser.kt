package network.handsoff.phone.calls

import java.time.Instant

/**
 * A browser the person signed in, as the switchboard lists it.
 */
data class WebBrowser(
    val id: String,
    val brand: String,
    val platform: String,
    val approvedAt: Instant?,
    val expiresAt: Instant?,
) {
    companion object {
        /**
         * One browser from one element, or `null` when it has no `id` or a field has the wrong
         * shape. A missing brand or platform is read as empty.
         */
        fun from(m: Map<String, Any?>): WebBrowser? {
            // Without a string id the element cannot be named or signed out, so it is dropped.
            val id = m["id"] as? String ?: return null
            // A brand that is present but not a string rejects the whole element; only an absent
            // or null one becomes empty.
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
            return WebBrowser(id, brand, platform, EditionTime.read(m, "approvedAt"), EditionTime.read(m, "expiresAt"))
        }

        /**
         * A bare array of browser objects, or `{"sessions":[ … ]}`.
         */
        fun list(body: String): RowByRow<WebBrowser> {
            // The bare array is tried first; only when that yields nothing is the body read as an
            // object holding `sessions`.
            RowByRow.read(Json.list(body), ::from)?.let { return it }
            // Neither shape readable means the answer is an error, not an empty list.
            val sessions = Json.obj(body)?.get("sessions") as? List<*>
            return RowByRow.read(sessions, ::from)
                ?: throw SwitchboardError(0, "unreadable answer from web/sessions")
        }
    }
}
