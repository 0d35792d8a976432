package network.handsoff.phone.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** `start, start+step, …` up through `end`, inclusive. */
fun strideThrough(start: Double, end: Double, step: Double): List<Double> =
    generateSequence(0) { it + 1 }
        .map { it * step + start }
        .takeWhile { it <= end }
        .toList()

/**
 * Rounds half away from zero.
 */
fun roundedAway(x: Double): Double {
    // Mirroring negatives makes -2.5 round to -3 rather than the -2 that floor(x + 0.5) would
    // give.
    if (x < 0) return -roundedAway(-x)
    val f = kotlin.math.floor(x)
    return if (x - f >= 0.5) f + 1 else f
}

fun roundedAway(x: Float): Float {
    if (x < 0f) return -roundedAway(-x)
    val f = kotlin.math.floor(x)
    return if (x - f >= 0.5f) f + 1f else f
}

/**
 * The q-quantile of [a] by nearest rank (index rounded half away from zero,
 * clamped to the list), or null for an empty list.
 */
fun percentile(a: List<Float>, q: Double): Float? {
    if (a.isEmpty()) return null
    val s = a.sorted()
    val i = s.size - 1
    // For 5 values and q = 0.9, i*q = 3.6 rounds to index 4; the clamp keeps q outside 0..1 inside
    // the list.
    val idx = min(s.size - 1, max(0, roundedAway(i * q).toInt()))
    return s[idx]
}

/**
 * The upper median of [a], or null for an empty list.
 */
fun median(a: List<Double>): Double? {
    if (a.isEmpty()) return null
    val s = a.sorted()
    return s[s.size / 2]
}

/** Average-ranks with tie handling (tied values all get their mean rank). */
private fun spearmanRanks(x: List<Float>): DoubleArray {
    val order = x.indices.sortedWith(compareBy { x[it] })
    val r = DoubleArray(x.size)
    var i = 0
    while (i < order.size) {
        var j = i
        // Ranks are zero-based; a run of ties spanning sorted positions 2..4 gives each member
        // rank 3.0.
        while (j + 1 < order.size && x[order[j + 1]] == x[order[i]]) j++
        val avg = (i + j) / 2.0
        for (k in i..j) r[order[k]] = avg
        i = j + 1
    }
    return r
}

/**
 * Spearman rank correlation; 0 if either series has no variance.
 */
fun spearman(a: List<Float>, b: List<Float>): Double {
    val ra = spearmanRanks(a)
    val rb = spearmanRanks(b)
    // An empty series gives n = 0 and NaN means, but the zero variances still return 0.
    val n = ra.size.toDouble()
    val meanA = ra.sum() / n
    val meanB = rb.sum() / n
    var cov = 0.0
    var va = 0.0
    var vb = 0.0
    for (k in ra.indices) {
        cov += (ra[k] - meanA) * (rb[k] - meanB)
        va += (ra[k] - meanA) * (ra[k] - meanA)
        vb += (rb[k] - meanB) * (rb[k] - meanB)
    }
    // Constant input, including a single sample, has zero rank variance and reads as no
    // correlation instead of dividing by zero.
    return if (va > 0 && vb > 0) cov / sqrt(va * vb) else 0.0
}

/**
 * Judges whether each side of a call hears the other. It combines the local mic and decoder levels, the
 * packet counters of both receive streams, the reports sent by the other phone and the server's view of
 * which audio arrives.
 *
 * [callStartedAt] is taken as the connection time when the monitor starts out `connected`; [config] holds
 * every tunable in one place.
 */
class HearingMonitor(
    val config: HearingConfig = HearingConfig(),
    private val callStartedAt: Double,
    connected: Boolean = true,
) {
    private var explicitOffset: Double? = null
    private var lastReport: PeerReport? = null
    private var localConcealed = 0f
    private var localMuted = false
    private var localOutputProblem: OutputProblem? = null
    private var localVoiceHeard = false
    private var localZeroFirst = 0.0
    private var localZeroLast = 0.0
    private var localZeroRun = false
    private var peerConcealed = 0f
    private var serverHearsThem: Boolean? = null
    private var serverHearsYou: Boolean? = null

    private val offsetSamples = ArrayList<Double>()
    private val localMic = ArrayList<LevelSample>()
    private val localDecoded = ArrayList<LevelSample>()
    private var localPackets = ArrayList<Counter>()
    private var lastReportAt = Double.NEGATIVE_INFINITY
    private var peerPackets = ArrayList<Counter>()
    private var peerMic = HashMap<Int, Float>()
    private var peerDecodedOfYou = HashMap<Int, Float>()
    private val you = Direction()
    private val them = Direction()
    private var connectedAt: Double? = if (connected) callStartedAt else null

    fun markConnected(at: Double) {
        if (connectedAt == null) connectedAt = at
    }

    fun setClockOffset(peerMinusLocal: Double) {
        explicitOffset = peerMinusLocal
    }

    fun addLocalMic(s: LevelSample, digitalZero: Boolean) {
        localMic.add(s)
        // A run of digital zeros is tracked from its first to its last sample.
        if (digitalZero && s.db <= Levels.silenceDb) {
            // The first zero of a run keeps its start time; later zeros only move the end.
            localZeroFirst = if (localZeroRun) localZeroFirst else s.t
            localZeroLast = s.t
            localZeroRun = true
        } else {
            localZeroRun = false
            if (s.db >= config.micVoiceDb) localVoiceHeard = true
        }
        trim(localMic, s.t)
    }

    fun addLocalDecoded(s: LevelSample) {
        localDecoded.add(s)
        trim(localDecoded, s.t)
    }

    /** A drop in the packet count means the stream restarted, so its history and concealment start over. */
    fun setLocalReceive(packets: Long, concealed: Float, at: Double) {
        // A count lower than the last one marks a restarted stream, so the old history and its
        // concealment are dropped.
        val new = localPackets.lastOrNull()?.let { packets < it.packets } ?: false
        if (new) localPackets = ArrayList()
        localPackets.add(Counter(at, packets))
        localPackets.removeAll { it.at < at - 20.0 }
        localConcealed = if (new) 0f else concealed
    }
    fun setLocalOutput(problem: OutputProblem?, muted: Boolean) { localOutputProblem = problem; localMuted = muted }
    fun setServerView(yourAudioArrives: Boolean?, theirAudioArrives: Boolean?) {
        serverHearsYou = yourAudioArrives; serverHearsThem = theirAudioArrives
    }

    fun addPeerReport(r: PeerReport, receivedAt: Double) {
        lastReport = r
        lastReportAt = receivedAt
        // Each sample is the peer's send time minus our receive time, so it mixes clock difference
        // with transit delay; only the last ten are kept for the median.
        offsetSamples += r.sentAt - receivedAt
        if (offsetSamples.size > 10) offsetSamples.removeAt(0)
        // The same restart rule applies to the peer's count of your packets.
        val newBurst = peerPackets.lastOrNull()?.let { r.packetsOfYou < it.packets } ?: false
        if (newBurst) peerPackets = ArrayList()
        peerConcealed = if (newBurst) 0f else r.concealedOfYou

        peerPackets.add(Counter(receivedAt, r.packetsOfYou))
        peerPackets.removeAll { it.at < receivedAt - 20.0 }

        // Keys are quarter-seconds so two reports about overlapping moments land on identical keys, and
        // duplicates cost nothing to overwrite.
        for (sample in r.mic) peerMic[key(sample.t)] = sample.db
        for (sample in r.decodedOfYou) peerDecodedOfYou[key(sample.t)] = sample.db
        // Keys are compared in the peer's time, as both the sample times and sentAt come from the
        // peer's clock, keeping the last 30 seconds.
        val horizon = key(r.sentAt - 30.0)
        peerMic = HashMap(peerMic.filterKeys { it >= horizon })
        peerDecodedOfYou = HashMap(peerDecodedOfYou.filterKeys { it >= horizon })
    }

    fun evaluate(now: Double): HearingStatus {
        connectedAt ?: return HearingStatus(Light.NotMeasured, Light.NotMeasured)

        // Connected for a while, yet no report from the other phone for as long: contact is lost.
        if (now - connectedAt!! > config.lostAfter && (now - lastReportAt) > config.lostAfter) {
            you.force(Light.No(Reason.LostContact))
            them.force(Light.No(Reason.LostContact))
            return HearingStatus(you.light, them.light)
        }

        // Everything whose time axis belongs to the other phone is moved onto ours before any of it is
        // compared with anything.
        val toOurClock = explicitOffset ?: median(offsetSamples) ?: 0.0
        fun fromPeer(series: Map<Int, Float>): List<LevelSample> =
            series.map { LevelSample(it.key / 4.0 - toOurClock, it.value) }.sortedBy { it.t }

        // Whether the other phone hears you, and whether you hear them.
        val youHear = observe(
            now = now,
            speakerMuted = localMuted,
            speakerZero = localMicSilent(now),
            listenerOutput = lastReport?.outputProblem,
            speaker = localMic,
            listener = fromPeer(peerDecodedOfYou),
            packets = peerPackets,
            concealed = peerConcealed,
            serverHearsSpeaker = serverHearsYou,
        )
        val themHear = observe(
            now = now,
            speakerMuted = lastReport?.muted ?: false,
            speakerZero = lastReport?.micDigitalZero ?: false,
            listenerOutput = localOutputProblem,
            speaker = fromPeer(peerMic),
            listener = localDecoded,
            packets = localPackets,
            concealed = localConcealed,
            serverHearsSpeaker = serverHearsThem,
        )
        you.update(youHear, now, config)
        them.update(themHear, now, config)
        // A direction never measured reports no age rather than an infinite one; age is clamped at
        // zero.
        fun age(d: Direction) = if (d.measuredAt.isFinite()) max(0.0, now - d.measuredAt) else null
        return HearingStatus(you.light, them.light, age(you), age(them))
    }

    private fun observe(
        now: Double,
        speakerMuted: Boolean,
        speakerZero: Boolean,
        listenerOutput: OutputProblem?,
        speaker: List<LevelSample>,
        listener: List<LevelSample>,
        packets: List<Counter>,
        concealed: Float,
        serverHearsSpeaker: Boolean?,
    ): Observation {
        // A muted speaker explains the silence by itself.
        if (speakerMuted) return Observation.Muted
        // A mic delivering digital zeros sends nothing that could be heard.
        if (speakerZero) return Observation.HardFault(Reason.MicSilent)
        // The listener's audio does not reach their ear.
        listenerOutput?.let { return Observation.HardFault(Reason.NotAtEar(it)) }

        val content = contentObservation(now, speaker, listener, concealed)
        if (content is Observation.Heard) return content

        // Without proof of hearing, a packet counter standing still long enough means the audio isn't
        // arriving, unless sound still reaches the listener; the server's view tells on which side.
        packets.stalledSince()?.let { since ->
            if (now - since >= config.stalledAfter) {
                // Audible sound in the stalled window outweighs a standing counter, so the content
                // result stands rather than a fault.
                if (soundArrivesWhileCounterStands(listener, now)) return content
                return Observation.SoftFault(when (serverHearsSpeaker) {
                    true -> Reason.NotArriving(Side.Listeners)
                    false -> Reason.NotArriving(Side.Speakers)
                    null -> Reason.NotArriving(Side.Unknown)
                })
            }
        }
        return content
    }

    /** Whether the listener's stream carried any sound above digital silence within the stalled window. */
    private fun soundArrivesWhileCounterStands(listener: List<LevelSample>, now: Double): Boolean =
        listener.any { it.t >= now - config.stalledAfter && it.db > -119f }

    /**
     * Compares the shape of the speaker's level curve with the listener's over a range of lags. A strong
     * rank correlation at some lag means the listener hears the speaker; the amplitude alone decides nothing.
     */
    private fun contentObservation(
        now: Double,
        speaker: List<LevelSample>,
        listener: List<LevelSample>,
        concealed: Float,
    ): Observation {
        val windowEnd = now - config.settle
        val windowStart = windowEnd - config.window
        val times = strideThrough(windowStart, windowEnd, config.step)
        val heard = times.map { value(speaker, it) }
        val seen = heard.filterNotNull()
        // Fewer than half the grid points with a speaker level means there is too little to judge;
        // for example a 10 s window at a 0.25 s step needs at least 20 of about 41 points.
        if (seen.size < times.size / 2) return Observation.Quiet

        val quiet = percentile(seen, 0.1) ?: return Observation.Quiet
        val loud = percentile(seen, 0.9) ?: return Observation.Quiet
        // Written with a negation so a NaN spread also counts as quiet.
        if (!(loud - quiet >= config.minSpeechSpreadDb)) return Observation.Quiet
        // Speech needs several samples clearly above the quiet floor, not a single loud blip.
        if (seen.count { it >= quiet + config.minSpeechSpreadDb } < 4) return Observation.Quiet

        // A speaker loud enough at the phone must also come out audibly at the listener.
        val floor = if (loud >= config.minVoiceAtPhoneDb) config.audibleDb else Levels.silenceDb
        // A start of -1 stays below -0.5 only if no lag reached the half-coverage test, which is
        // what Unclear below relies on.
        var best = -1.0
        for (lag in strideThrough(config.minLag, config.maxLag, config.step)) {
            val said = ArrayList<Float>()
            val got = ArrayList<Float>()
            times.forEachIndexed { i, t ->
                val s = heard[i] ?: return@forEachIndexed
                val l = value(listener, t + lag) ?: return@forEachIndexed
                // Listener samples at digital silence are left out, so they cannot pair with
                // speaker levels in the correlation.
                if (l > Levels.silenceDb) {
                    said.add(s)
                    got.add(l)
                }
            }
            if (said.size >= times.size / 2) {
                val lo = percentile(got, 0.1)
                val hi = percentile(got, 0.9)
                // A listener curve that barely moves (under 1.5 dB between its 10th and 90th
                // percentile) or stays under the audible floor scores 0, not its correlation, so
                // flat noise can't reach heardCorrelation.
                best = if (lo != null && hi != null && hi - lo >= 1.5f && hi >= floor) {
                    max(best, spearman(said, got))
                } else {
                    max(best, 0.0)
                }
            }
        }
        // No lag had enough overlapping samples to judge.
        if (best < -0.5) return Observation.Unclear
        if (best >= config.heardCorrelation) return Observation.Heard(concealed)
        if (best <= config.notHeardCorrelation) {
            return if (loud >= config.minVoiceAtPhoneDb) {
                Observation.SoftFault(Reason.NoVoiceInSound)
            } else {
                Observation.Quiet
            }
        }
        return Observation.Unclear
    }

    // Drops samples older than any window, settle time and lag can still reach.
    private fun trim(a: ArrayList<LevelSample>, now: Double) {
        // The extra 2 seconds keep samples that the half-step match in value can still reach at
        // the window's edges.
        val horizon = config.window + config.settle + config.maxLag + 2.0
        val cut = a.indexOfFirst { it.t >= now - horizon }
        // Assumes samples arrive in time order, so everything before the first recent one is old.
        if (cut > 0) a.subList(0, cut).clear()
    }

    /** The level in [a] at the sample nearest to [t], if that sample lies within half a step of it. */
    private fun value(a: List<LevelSample>, t: Double): Float? {
        if (a.isEmpty()) return null
        // Binary search for the first sample at or after t, then compare it with its predecessor.
        var lo = 0
        var hi = a.size - 1
        while (lo < hi) {
            val mid = (lo + hi) / 2
            // Stops at the first index whose time is at or after t, or at the last index if every
            // sample is earlier.
            if (a[mid].t < t) lo = mid + 1 else hi = mid
        }
        var nearest = a[lo]
        if (lo > 0 && abs(a[lo - 1].t - t) < abs(nearest.t - t)) nearest = a[lo - 1]
        // The tolerance accepts a sample exactly half a step away despite rounding in the grid
        // times.
        return if (abs(nearest.t - t) <= config.step / 2 + 1.0e-6) nearest.db else null
    }

    /**
     * Whether the local mic has delivered digital zeros for long enough to count as silent. Until a voice
     * has been heard, this waits for [HearingConfig.micSettle] after connecting.
     */
    fun localMicSilent(now: Double): Boolean {
        // The zero run must still be live, with its last zero no more than a second ago.
        if (!(localZeroRun && now - localZeroLast <= 1.0)) return false
        // Before any voice has been heard, silence early in the call is ignored until micSettle
        // has passed since connecting.
        if (!localVoiceHeard && connectedAt?.let { now - it >= config.micSettle } != true) return false
        // Adding one step counts the final sample's own duration; a run from 0 to 2.75 s at a 0.25
        // s step lasts 3 s.
        return localZeroLast - localZeroFirst + config.step >= config.micSilentAfter
    }

    /**
     * When the packet counter stopped growing, or null if it is still growing. A counter that never
     * changed counts as stalled from its first sample once there are two of them.
     */
    private fun List<Counter>.stalledSince(): Double? {
        val now = lastOrNull() ?: return null
        // With no change in view, a single sample gives null, and two or more give the first
        // sample's time.
        val before = lastOrNull { it.packets != now.packets } ?: return if (size >= 2) first().at else null
        // The stall starts at the first sample after the last change, and only if that sample
        // already holds the current value; otherwise null is returned.
        return first { it.at > before.at }.at.takeIf { firstFlatValue(before.at) == now.packets }
    }

    // The counter value of the first sample after [t].
    private fun List<Counter>.firstFlatValue(t: Double): Long? =
        firstOrNull { it.at > t }?.packets

    private class Counter(val at: Double, val packets: Long)

    interface Observation {
        data class HardFault(val reason: Reason) : Observation
        data class Heard(val concealed: Float) : Observation
        data object Muted : Observation
        data object Quiet : Observation
        data class SoftFault(val reason: Reason) : Observation
        data object Unclear : Observation
    }

    companion object {
        /** Quarter-second index of [t]. */
        private fun key(t: Double) = roundedAway(t * 4).toInt()
    }
}
