package network.handsoff.phone.record

import java.time.format.DateTimeParseException
import kotlin.math.max
import kotlin.math.min
import network.handsoff.phone.calls.PeerConsent
import network.handsoff.phone.calls.PersonDecision

/**
 * Placing a Stop decided elsewhere on this recording's timeline, plus the times a far decision and our
 * own withdrawal took effect.
 */
object ElsewhereStop {

    /**
     * A remotely decided Stop placed on this timeline: the mapped far time when there is one, else the
     * last confirmation of the decision. Never past what was heard.
     */
    data class Placement(
        /** Where to cut us, in our own seconds. */
        val seconds: Double,
        /** What we heard; the placement never goes past it. */
        val heard: Double,
        /** Whether the far time was mapped onto our timeline. */
        val mapped: Boolean,
        /** The far instant the placement was mapped from, when there is one. */
        val serverAt: Double? = null,
        /** The cutoff the placement came from, when there is one. */
        val cutoff: CutoffView? = null,
    ) {
        /** The far instant and the cutoff's uncertainty, for a mapped placement that has both. */
        val relay: Pair<Double, Double>?
            get() {
                if (!mapped) return null
                val at = serverAt ?: return null
                val uncertainty = cutoff?.uncertainty ?: return null
                return Pair(at, uncertainty)
            }
    }

    /**
     * Places one far decision made at [madeAt]: its mapped local end when it can be mapped, else the last
     * confirmation [confirmedAt]; never past [heard].
     */
    fun place(madeAt: Double?, mine: ClockMapping?, confirmedAt: Double, heard: Double): Placement {
        if (madeAt != null && madeAt.isFinite()) {
            // A zero uncertainty on this view means only the clock mapping's uncertainty is taken
            // off. For example, madeAt 1000.4 with serverAtZero 1000 and mapping uncertainty 0.1
            // places the stop at 0.3.
            val view = CutoffView(madeAt, 0.0, serverAt = madeAt, uncertainty = 0.0)
            FarCutoff.localEnd(view, mine)?.let {
                // serverAt is kept but no cutoff is attached, so relay stays null for a placement
                // made here.
                return Placement(min(it, heard), heard, true, serverAt = madeAt)
            }
        }
        // unmapped: the last confirmation of the decision
        return Placement(min(max(0.0, confirmedAt), heard), heard, false)
    }

    /**
     * The earliest placement among the far decisions [made] and the [cutoff], if any, that [admit] lets
     * through; a mapped one wins a tie. Null when none is admitted.
     */
    fun earliest(
        made: List<Double?>,
        cutoff: CutoffView?,
        mine: ClockMapping?,
        confirmedAt: Double,
        heard: Double,
        admit: (Placement) -> Boolean = { true },
    ): Placement? {
        val placements = made.map { place(it, mine, confirmedAt, heard) }.toMutableList()
        // the cutoff's own placement, its far instant taken no later than its receive time
        cutoff?.let {
            FarCutoff.localEnd(it, mine)?.let { s ->
                val serverAt = it.serverAt?.let { b -> it.receivedAt?.let { r -> min(b, r) } ?: b }
                placements.add(Placement(min(s, heard), heard, true, serverAt = serverAt, cutoff = it))
            } ?: placements.add(Placement(min(max(0.0, confirmedAt), heard), heard, false, cutoff = it))
        }
        // The filter runs before the minimum, so a rejected earlier placement cannot hide a later
        // admitted one. On equal seconds a mapped placement sorts first.
        return placements.filter(admit)
            .minWithOrNull(compareBy<Placement>({ it.seconds }, { if (it.mapped) 0 else 1 }))
    }

    /**
     * The time the decision for exactly the revision after [confirmedRevision] took effect, in epoch
     * seconds; null for any other revision or a missing or unreadable time.
     */
    fun decisionTime(decision: PersonDecision?, confirmedRevision: Long?): Double? {
        if (decision == null || confirmedRevision == null) return null
        // Only the decision exactly one revision past the confirmed one counts; older or skipped
        // revisions give null.
        if (decision.revision != confirmedRevision + 1) return null
        val at = decision.at ?: return null
        // The division keeps the fraction of a second, so 1500 ms becomes 1.5.
        return try { java.time.Instant.parse(at).toEpochMilli() / 1_000.0 } catch (_: DateTimeParseException) { null }
    }

    /**
     * The time our own consent was withdrawn, in epoch seconds; null while it stands or when no
     * revocation time is recorded.
     */
    fun withdrawalTime(mine: PeerConsent?): Double? =
        if (mine == null || mine.agreed && mine.revokedAtMs == null) null
        else mine.revokedAtMs?.div(1_000.0)

    /**
     * A moment both in this recording's seconds and in wall epoch seconds. The secondary constructor
     * takes the earliest of [now], [placed] and [made] (a missing one counts as [now]) and offsets it by
     * [clockStartEpoch] for the wall time.
     */
    data class Instant(val seconds: Double, val wall: Double) {
        // Both fields use the same minimum, so wall minus seconds always equals clockStartEpoch.
        constructor(now: Double, placed: Double?, made: Double?, clockStartEpoch: Double) : this(
            seconds = minOf(placed ?: now, now, made ?: now),
            wall = clockStartEpoch + minOf(placed ?: now, now, made ?: now),
        )
    }

}
