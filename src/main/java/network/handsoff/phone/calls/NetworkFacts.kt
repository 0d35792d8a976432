/*
 * Immutable snapshot of a network's transport, validation and metering state, with optional Wi-Fi
 * readings.
 */
package network.handsoff.phone.calls

data class NetworkFacts(
    val transport: String,
    val validated: Boolean,
    val metered: Boolean,
    val wifiRssi: Int? = null,
    val wifiLinkMbps: Int? = null,
    val wifiBandGhz: Int? = null,
)
