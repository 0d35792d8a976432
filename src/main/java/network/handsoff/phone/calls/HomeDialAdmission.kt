package network.handsoff.phone.calls

import java.util.UUID

// Admits a dial from the home screen: refuses while busy or while another check
// is running, takes a placement ticket, runs the check, and launches the call
// only if the ticket still stands and the tap is still active.
class HomeDialAdmission(
    private val line: PlacementLine = PlacementLine(),
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val busy: () -> Boolean = { false },
    private val refused: (PlacementCheck, Person) -> Unit = { _, _ -> },
) {
    // `checking` keeps a second tap from starting its own check while one is
    // still suspended.
    suspend fun start(
        peer: Person,
        generation: Long,
        active: () -> Boolean,
        check: suspend () -> Boolean,
        launch: (String) -> Unit,
    ): Boolean {
        if (busy() || checking) return false
        checking = true
        try {
            // The ticket is taken before the check so that it can tell afterwards
            // whether the placement still stands.
            val ticket = PlacementTicket.admit(line.count, nowMs())
            // The tap may already be gone before the check starts, and then no check is run.
            if (!active()) return false
            val approved = check()
            if (!approved || !active()) return false
            val turn = ticket.check(line.count, nowMs())
            if (turn != PlacementCheck.STANDS) {
                refused(turn, peer)
                return false
            }
            val token = UUID.randomUUID().toString()
            // The receipt is stored before launching, and cleared again if the
            // launch throws.
            pending = Receipt(token, peer.id, generation)
            try {
                launch(token)
            } catch (thrown: Exception) {
                // Clearing here keeps a failed launch from leaving a receipt that a later take
                // could consume.
                pending = null
                throw thrown
            }
            return true
        } finally {
            // Reset in finally so an early return or a throwing check never leaves later taps
            // refused for good.
            checking = false
        }
    }

    // Consumes the pending receipt when the token matches, and reports whether
    // the peer and generation match it as well.
    fun take(token: String?, peerId: String, generation: Long): Boolean {
        // Nothing is consumed when no receipt is pending, so a launch with no admitted dial is
        // always rejected.
        val held = pending ?: return false
        if (token != held.token) return false
        // The receipt is cleared on a token match even when peer or generation differ, so one
        // launch token can be honoured at most once.
        pending = null
        return peerId == held.peerId && generation == held.generation
    }

    private var checking = false

    private var pending: Receipt? = null

    private data class Receipt(val token: String, val peerId: String, val generation: Long)
}
