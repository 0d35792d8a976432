package network.handsoff.phone.ui

/**
 * A single pairing slot: at most one [PairRequest] is out at a time. A tap
 * calls [begin]; while a request is out, [begin] returns null, so a second
 * tap can't queue a duplicate.
 *
 * [ended] frees the slot only for the request it holds, so a late report
 * from an earlier request can't clear the current one. [cleared] frees it
 * unconditionally.
 */
data class PairingSlot(
    val out: PairRequest? = null,
    /** The most recently minted id; each [begin] takes the next one. */
    private val made: Long = 0,
) {
    /**
     * Mints the next id around the form's trimmed code and takes the slot,
     * or returns null when a request is already out.
     */
    fun begin(form: PairingState): Pair<PairingSlot, PairRequest>? {
        // A tap while a request is out gets null, so no duplicate request is minted or queued.
        if (out != null) return null
        // Ids only grow, even across cleared(), so an old request never equals a new one; a fresh
        // slot gives id 1.
        val id = made + 1
        val request = PairRequest(id, form.code.trim())
        // The new request is returned alongside the slot so the caller can match its reports
        // later.
        return PairingSlot(out = request, made = id) to request
    }

    /** Frees the slot if [request] is the one it holds. */
    fun ended(request: PairRequest): PairingSlot =
        if (out == request) copy(out = null) else this

    /** Frees the slot whatever it holds; the id counter is kept. */
    fun cleared(): PairingSlot = copy(out = null)
}
