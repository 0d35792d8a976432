/*
 * Copies the base URL, authorization and person id from a single credentials snapshot, so the
 * three values agree; `root` strips every trailing slash.
 */
package network.handsoff.phone.record

import network.handsoff.phone.seams.DeviceCredentials

/// The credentials as the network layer uses them.
internal class Wire private constructor(
    val baseUrl: String,
    val authorization: String?,
    val personId: String?,
) {
    val root: String
        get() = baseUrl.trimEnd('/')

    companion object {
        fun of(credentials: DeviceCredentials): Wire {
            val s = credentials.snapshot()
            return Wire(s.baseUrl, s.authorization, s.personId)
        }
    }
}
