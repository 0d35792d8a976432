package network.handsoff.phone.calls

object NetworkTrace {

    /** [NetworkFacts.wifiRssi]'s value when no signal was read; never a real level, so it is left out of [detail]. */
    const val UNKNOWN_RSSI = -127

    /**
     * The telemetry shape for one sample — flat strings, with missing or unusable Wi-Fi readings omitted.
     */
    fun detail(facts: NetworkFacts?): Map<String, String> {
        // A null sample has no validated field and no Wi-Fi fields.
        if (facts == null) {
            // No default network: reported as an unsatisfied path.
            return linkedMapOf(
                "status" to "unsatisfied",
                "interface" to "none",
                "expensive" to "false",
            )
        }
        val fields = linkedMapOf(
            "status" to "satisfied",
            "interface" to facts.transport,
            "expensive" to facts.metered.toString(),
            "validated" to facts.validated.toString(),
        )
        if (facts.transport == "wifi") {
            // The unknown-RSSI marker and non-positive link speeds are dropped rather than reported.
            facts.wifiRssi?.takeIf { it != UNKNOWN_RSSI }?.let { fields["wifiSignal"] = signalLevel(it).toString() }
            facts.wifiLinkMbps?.takeIf { it > 0 }?.let { fields["wifiLinkMbps"] = it.toString() }
            facts.wifiBandGhz?.let { fields["wifiBandGhz"] = it.toString() }
        }
        return fields
    }

    /** A coarse 0–4 signal level for a signal strength in dBm. */
    fun signalLevel(rssi: Int): Int =
        ((rssi + 100) * 4 / 50).coerceIn(0, 4)

    /**
     * Maps a Wi-Fi channel frequency in MHz to 2, 5 or 6 GHz; frequencies between the ranges, such
     * as 5910, give null.
     */
    fun band(frequencyMhz: Int): Int? = when (frequencyMhz) {
        in 2400..2500 -> 2
        in 5000..5900 -> 5
        in 5925..7125 -> 6
        else -> null
    }
}
