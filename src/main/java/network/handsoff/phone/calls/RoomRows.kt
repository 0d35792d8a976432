package network.handsoff.phone.calls

import network.handsoff.phone.TraceWriter

/**
 * Timing rows for the trace, held while no [TraceWriter] is attached and
 * written out, with the times they were recorded, once one is.
 */
class RoomRows(
    private val nowS: () -> Double,
    private val wallS: () -> Double,
) {
    private var writer: TraceWriter? = null

    private val lock = Any()
    private val held = ArrayList<Held>()

    /**
     * Record a row: written straight to the trace when a writer is attached,
     * otherwise held for [attach].
     */
    fun row(name: String, ms: Long) {
        // Both clocks are read before taking the lock, so a held row keeps the time it was
        // recorded, not the time it is later written.
        val now = nowS()
        val wall = wallS()
        val w = synchronized(lock) {
            writer ?: run {
                held.add(Held(name, ms, now, wall))
                // Returns from row itself, so a held row is never also written.
                return
            }
        }
        // Written outside the lock, so a slow writer never blocks other callers of row or attach.
        w.event(name, mapOf("ms" to ms.toString()), now, wall)
    }

    /**
     * Set the writer. Non-null: the held rows are written once, with the
     * times they were recorded. Null: the held rows stay held.
     */
    fun attach(w: TraceWriter?) {
        val flush: List<Held> = synchronized(lock) {
            writer = w
            if (w == null) {
                emptyList()
            } else {
                // Copied and cleared under the lock, so each held row is written once even if
                // attach is called again.
                held.toList().also { held.clear() }
            }
        }
        for (h in flush) w?.event(h.name, mapOf("ms" to h.ms.toString()), h.t, h.wall)
    }

    private data class Held(val name: String, val ms: Long, val t: Double, val wall: Double)
}
