package network.handsoff.phone

import network.handsoff.phone.core.HearingStatus
import network.handsoff.phone.core.LevelSample
import network.handsoff.phone.core.Light
import network.handsoff.phone.core.LightLabel
import network.handsoff.phone.core.Line
import network.handsoff.phone.core.OutputProblem
import network.handsoff.phone.core.PeerReport

/** Writes one JSON line per engine moment: start and connect marks,
 *  the mic and decoder meters, received packets, peer reports, the
 *  headlines shown, output watch changes and events. Peer entries
 *  carry only the samples whose content changed. */
class HearingTrace(
    private val write: (String) -> Unit,
    private val wall: () -> Double = { System.currentTimeMillis() / 1000.0 },
) {
    // Keys keep the order given, so "k" and "t" lead every line.
    private fun put(vararg kv: Pair<String, Any?>) =
        write(MiniJson.encode(linkedMapOf(*kv)))

    fun start(t: Double, connected: Boolean) =
        put("k" to "start", "t" to t, "connected" to connected, "wall" to wall())
    fun mic(s: LevelSample, zero: Boolean) =
        put("k" to "mic", "t" to s.t, "db" to s.db, "zero" to zero)
    fun dec(s: LevelSample) = put("k" to "dec", "t" to s.t, "db" to s.db)
    fun receive(packets: Long, concealed: Float, at: Double) =
        put("k" to "rx", "t" to at, "packets" to packets, "concealed" to concealed)
    fun eval(at: Double) = put("k" to "eval", "t" to at)
    fun connected(at: Double) = put("k" to "connected", "t" to at, "wall" to wall())

    // The peer report's samples are copied forward only when their time
    // is new or their level changed. Seen sample times are kept per
    // list; once a set grows past 256 entries, times more than 30 s
    // older than the newest sample in the report are forgotten.
    private val seenMic = HashMap<Long, Float>()
    private val seenDec = HashMap<Long, Float>()
    // The report is re-encoded with only the fresh samples, so a repeated report shows empty
    // sample lists.
    fun peer(r: PeerReport, at: Double) = put(
        "k" to "peer", "t" to at, "r" to JsonRaw(PeerReportCodec.encode(r.copy(
            mic = fresh(seenMic, r.mic),
            decodedOfYou = fresh(seenDec, r.decodedOfYou))))
    )

    // Null before the first call, so the first output state is always written.
    private var lastOutput: Pair<String?, Boolean>? = null
    fun output(problem: OutputProblem?, muted: Boolean, at: Double) {
        val now = problem?.raw to muted
        if (now == lastOutput) return        // log changes, not the tick
        lastOutput = now
        put("k" to "out", "t" to at, "wall" to wall(),
            "problem" to problem?.raw, "muted" to muted)
    }

    /** A named mark on the record timeline, with optional detail;
     *  an empty detail is written as null. */
    fun event(name: String, at: Double, detail: Map<String, String> = emptyMap()) =
        put("k" to "event", "t" to at, "wall" to wall(), "name" to name,
            "d" to detail.ifEmpty { null })

    /** One light as shown: its label's light, reason and loss, the
     *  checked-ago in seconds, and the headline, detail and button
     *  text of the line. */
    private fun shownOne(light: Light, line: Line, d: Double?): Map<String, Any?> {
        val label = LightLabel.of(light)
        return linkedMapOf<String, Any?>(
            "light" to label.light,
            "reason" to label.reason,
            "lossPercent" to label.lossPercent,
            "checkedAgo" to d,
            "headline" to line.text, "detail" to line.detail, "button" to line.fix,
        )
    }

    // Both lights share one line and one wall reading, so the two sides are recorded as shown
    // together.
    fun shown(status: HearingStatus,
              they: Line, you: Line, at: Double) = put(
        "k" to "shown", "t" to at, "wall" to wall(),
        "they" to shownOne(status.theyHearYou, they, status.theyCheckedAgo),
        "you" to shownOne(status.youHearThem, you, status.youCheckedAgo),
    )

    private fun fresh(seen: HashMap<Long, Float>, samples: List<LevelSample>): List<LevelSample> {
        val out = ArrayList<LevelSample>()
        for (s in samples) {
            // Keyed by the raw bits of the time, so only bit-identical times match; 0.0 and -0.0
            // are separate keys.
            val key = java.lang.Double.doubleToRawLongBits(s.t)
            // A null lookup never equals a real level, so an unseen time is always copied and
            // recorded.
            if (seen[key] != s.db) {            // new time, or one re-reported changed
                seen[key] = s.db
                out.add(s)
            }
        }
        // Pruning runs only past 256 entries and only with samples to date it by; times older than
        // the newest sample minus 30 s are dropped, e.g. newest 100.0 gives a cutoff of 70.0.
        if (seen.size > 256 && samples.isNotEmpty()) {
            val cutoff = samples.maxOf { it.t } - 30.0
            seen.keys.removeAll { java.lang.Double.longBitsToDouble(it) < cutoff }
        }
        return out
    }
}
