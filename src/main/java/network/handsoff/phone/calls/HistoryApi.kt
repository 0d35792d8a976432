/*
 * Declares suspending calls that list call records, pass on ring observations with a device, and
 * clear history.
 */
package network.handsoff.phone.calls

/**
 * Only history declares, through Throws, that it can throw SwitchboardError.
 */
interface HistoryApi { @Throws(SwitchboardError::class) suspend fun history(): List<CallRecord>; suspend fun observed(observation: RingObservation, device: String); suspend fun clearHistory() }
