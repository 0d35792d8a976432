/*
 * Identifies a stop by id, with optional server time and uncertainty.
 */
package network.handsoff.phone.seams

data class StopPlacement(
    val stopId: String,
    val serverAt: Double? = null,
    val uncertainty: Double? = null,
)
