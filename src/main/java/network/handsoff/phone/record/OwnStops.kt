package network.handsoff.phone.record

import kotlin.math.min
import network.handsoff.phone.calls.PeerConsent
import network.handsoff.phone.calls.PersonDecision

/** The phone-side stop sources — the operator's own decision polls and the
 * pair consent reads — and the gate deciding which stop placements still
 * apply. Each cutoff and each withdrawal is placed at most once. */
class OwnStops(
    /** The decision revision already confirmed when this tracker is made. */
    confirmedRevision: Long?,
) {
    private val _queued = ArrayList<StopCutoff>()
    @get:Synchronized
    var until: Double? = null
        private set
    var confirmedRevision: Long? = confirmedRevision
    var confirmedAt = 0.0 // when the latest decision poll without a stop was asked
        private set
    private var decisionPlaced = false

    /** The first confirmed pair agreement seen; `pairConfirmedAt` is when a
     * read last confirmed that same agreement. */
    var pairAgreement: Agreement? = null
        private set
    var pairConfirmedAt = 0.0
        private set
    private val placedCutoffs = ArrayList<CutoffView>()
    private val placedWithdrawals = ArrayList<Double>()

    /** Everything queued, in arrival order. */
    @get:Synchronized
    val queued: List<StopCutoff> get() = _queued.toList()

    /** The server time of the newest queued cutoff. */
    @get:Synchronized
    val queuedServerAt: Double? get() = _queued.lastOrNull()?.serverAt

    /** The phone's own decision poll: a read without a stop records when it
     * was asked and the confirmed revision; a stop is placed only once.
     *
     * @param asked when the poll was asked.
     * @param mine the clock mapping to place with; null while unanchored.
     * @param heard the audio time known to be heard through. */
    @Synchronized
    fun decisionRead(
        d: PersonDecision?,
        stopped: Boolean,
        asked: Double,
        mine: ClockMapping?,
        heard: Double,
    ): ElsewhereStop.Placement? {
        if (!stopped) {
            confirmedAt = asked
            confirmedRevision = d?.revision
            return null
        }
        // Only the first stopped poll gets a placement; later stopped polls return null even if
        // that first one placed nothing.
        if (decisionPlaced) return null
        decisionPlaced = true
        return ElsewhereStop.earliest(listOf(ElsewhereStop.decisionTime(d, confirmedRevision)),
            null, mine, confirmedAt, heard, ::admits)
    }

    /** Records when the current pair agreement was last confirmed. */
    @Synchronized
    fun trackPair(pair: PeerConsent?, sent: Double) {
        if (pair == null || !pair.agreed || pair.revokedAtMs != null) return
        val agreement = Agreement(pair.agreementId, pair.agreedAtMs)
        // The first agreement seen stays fixed; a read of a different agreement leaves
        // `pairConfirmedAt` unchanged.
        val known = pairAgreement ?: agreement.also { pairAgreement = it }
        if (known.same(agreement)) pairConfirmedAt = sent
    }

    /** A pair consent read. When excluded, a withdrawal is offered as a cut
     * (once per withdrawal time); without a known withdrawal and without a
     * ceiling, an untimed cut is offered. Any delivered cutoff is placed
     * alongside. */
    @Synchronized
    fun pairRead(
        pair: PeerConsent?,
        cutoff: CutoffView?,
        excluded: Boolean,
        sent: Double,
        mine: ClockMapping?,
        heard: Double,
    ): ElsewhereStop.Placement? {
        trackPair(pair, sent)
        val made = ArrayList<Double?>()
        var withdrawalAt: Double? = null
        if (excluded) {
            if (pair != null && (!pair.agreed || pair.revokedAtMs != null)) {
                withdrawalAt = ElsewhereStop.withdrawalTime(pair)
                // A withdrawal already placed is not offered again.
                if (withdrawalAt == null || withdrawalAt !in placedWithdrawals) made.add(withdrawalAt)
            } else if (until == null) {
                // With no known withdrawal and no ceiling yet, a null entry asks for an untimed
                // cut.
                made.add(null)
            }
        }
        // The earliest placement is measured from the older of the two confirmation times, so a
        // stale pair read cannot push the start later than the decision poll allows.
        val placement = ElsewhereStop.earliest(made, cutoff, mine,
            min(confirmedAt, pairConfirmedAt), heard, ::admits)
        // Cutoffs and withdrawals are marked as placed even when no placement came back, so a
        // later read never offers them again.
        if (cutoff != null && cutoff !in placedCutoffs) placedCutoffs.add(cutoff)
        if (withdrawalAt != null && withdrawalAt !in placedWithdrawals) placedWithdrawals.add(withdrawalAt)
        return placement
    }

    /** Rejects a placement whose cutoff is already queued or placed, and any
     * placement at or past the ceiling. */
    @Synchronized
    fun admits(p: ElsewhereStop.Placement): Boolean {
        // A cutoff matches a queued entry by stop id (see `isCopy`), and a placed cutoff by
        // data-class equality.
        p.cutoff?.let { cut ->
            if (_queued.any { isCopy(cut, it) } || cut in placedCutoffs) return false
        }
        // Only placements strictly before the ceiling pass.
        return until == null || p.seconds < until!!
    }

    /**
     * Each call appends, and the ceiling becomes the latest `at`, even if that is later than the
     * one before.
     */
    @Synchronized
    fun cut(at: Double, queued: StopCutoff) {
        until = at
        _queued.add(queued)
    }

    /** The agreement identity a read observed; `same` compares by id when
     * both carry one, else by `agreedAt`. */
    data class Agreement(val id: String?, val agreedAt: Long?) {
        fun same(other: Agreement): Boolean {
            val a = id; val b = other.id
            // When either side has no id, the agreements are compared by `agreedAt` alone, so two
            // with a null `agreedAt` count as the same.
            return if (a != null && b != null) a == b else agreedAt == other.agreedAt
        }
    }

    companion object {
        /** Whether the queued cutoff carries the same stop id as the view. */
        fun isCopy(v: CutoffView, of: StopCutoff): Boolean {
            // A view with no stop id never counts as a copy.
            val stopId = v.stopId ?: return false
            return stopId == of.stopId
        }
    }
}
