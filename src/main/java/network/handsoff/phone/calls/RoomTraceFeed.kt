package network.handsoff.phone.calls

/**
 * Passes the row [RoomTrace] makes of each [RoomSignal] on to [write].
 */
internal class RoomTraceFeed(private val write: (String, Map<String, String>) -> Unit) {

    /**
     * Runs synchronously on the caller's thread, so write must be cheap or hand off the row
     * itself.
     */
    fun on(signal: RoomSignal) {
        val (event, fields) = RoomTrace.row(signal)
        write(event, fields)
    }
}
