package network.handsoff.phone

import network.handsoff.phone.core.HearingMonitor
import network.handsoff.phone.core.HearingStatus
import network.handsoff.phone.core.Levels
import network.handsoff.phone.core.Line
import network.handsoff.phone.core.OutputCheck
import network.handsoff.phone.core.OutputRoute
import network.handsoff.phone.core.PeerReport
import network.handsoff.phone.core.Words

/**
 * Drives the one-way hearing monitor from the call's observations and
 * turns each evaluation into the lines shown to the user.
 *
 * Every input is injected; the clock is the only default.
 */
class HearingEngine(
    private val clock: () -> Double,
    private val trace: HearingTrace?,
    private val peerName: String,
    startedAt: Double = clock(),
) {
    /**
     * Everything one call measures, sampled together so no judgment
     * mixes the past of one signal with the present of another.
     * [rtp] is null when no receive statistics are available.
     */
    data class Inputs(
        val now: Double,
        val muted: Boolean,
        val rtp: Rtp?,
        val route: OutputRoute,
        val headphonesAtStart: Boolean,
        val speakerChosen: Boolean,
        val volume: Float,
    )

    /**
     * One receive statistics sample: [packets] proves remote arrivals,
     * [concealedSamples] and [totalSamples] feed Levels.concealedShare.
     */
    data class Rtp(
        val packets: Long,
        val concealedSamples: Long,
        val totalSamples: Long,
    )

    /**
     * One tick's presentation: the snapshot the hearing surfaces render
     * from. [micVoiceAt] is the latest time in this tick's microphone
     * samples that reached the voice level, or null if none did.
     */
    data class Shown(
        val now: Double,
        val report: PeerReport,
        val status: HearingStatus,
        val they: Line,
        val you: Line,
        val micVoiceAt: Double? = null,
    )

    private var monitor = HearingMonitor(callStartedAt = startedAt, connected = true)
    val levels = LevelBuffer()
    private var lastPackets: Long = 0
    private var lastConcealed = Pair(0L, 0L)
    private var ticks = 0

    /** Latest presentation; read without the engine's lock. */
    @Volatile
    var latest: Shown? = null
        private set

    val voiceDb: Float
        @Synchronized get() = monitor.config.micVoiceDb

    init {
        // Anchor the trace line when the engine starts.
        trace?.start(startedAt, true)
    }

    fun event(name: String, detail: Map<String, String> = emptyMap(), at: Double = clock()) {
        trace?.event(name, at, detail)
    }

    /** The inbound audio path is up; the monitor marks the connection time. */
    @Synchronized
    fun connected(at: Double = clock()) {
        monitor.markConnected(at)
        trace?.connected(at)
    }

    /**
     * One tick: drain the measured samples, feed them and the receive
     * and output state to the monitor, evaluate, and build the lines.
     */
    @Synchronized
    fun tick(i: Inputs): Shown {
        ticks++
        val drained = levels.drain()
        // Each sample is judged against the previous totals, so the concealed share covers only
        // the interval since the last tick; without stats it reads as zero.
        val concealed = i.rtp?.let { r ->
            val concealedShare = Levels.concealedShare(
                r.concealedSamples, r.totalSamples, lastConcealed.first, lastConcealed.second,
            )
            // Stored only after the share is computed; storing first would make every interval
            // empty.
            lastConcealed = Pair(r.concealedSamples, r.totalSamples)
            lastPackets = r.packets
            concealedShare
        } ?: 0f
        val output = OutputCheck.problem(
            route = i.route,
            headphonesAtStart = i.headphonesAtStart,
            speakerChosen = i.speakerChosen,
            volume = i.volume,
        )
        // Microphone samples count as confirmed only when this drain reports zero and the call is
        // not muted.
        val microphoneConfirmed = drained.zero && !i.muted
        drained.mic.forEach {
            monitor.addLocalMic(it, digitalZero = microphoneConfirmed)
            trace?.mic(it, microphoneConfirmed)
        }
        drained.far.forEach {
            monitor.addLocalDecoded(it)
            trace?.dec(it)
        }
        // Receive state is fed only on ticks that carried statistics, so a missing sample does not
        // look like zero packets.
        if (i.rtp != null) {
            monitor.setLocalReceive(lastPackets, concealed, i.now)
            trace?.receive(lastPackets, concealed, i.now)
        }
        monitor.setLocalOutput(output, i.muted)
        trace?.output(output, i.muted, i.now)
        // The report is built before evaluation, so it reflects this tick's inputs rather than the
        // verdict.
        val report = PeerReport(
            sentAt = i.now,
            micDigitalZero = !i.muted && monitor.localMicSilent(i.now),
            mic = levels.recentMic(4.0),
            decodedOfYou = levels.recentFar(4.0),
            packetsOfYou = lastPackets,
            concealedOfYou = concealed,
            muted = i.muted,
            outputProblem = output,
        )
        trace?.eval(i.now)
        val status = monitor.evaluate(i.now)
        val they = Words.theyHearYou(status.theyHearYou, peerName, status.theyCheckedAgo)
        val you = Words.youHearThem(status.youHearThem, peerName, status.youCheckedAgo)
        trace?.shown(status, they, you, i.now)
        val micVoiceDb = monitor.config.micVoiceDb
        val shown = Shown(
            now = i.now,
            report = report,
            status = status,
            they = they,
            you = you,
            micVoiceAt = drained.mic.filter { it.db >= micVoiceDb }.maxOfOrNull { it.t },
        )
        // Published last, after the lines are built, so readers of latest never see a partial
        // tick.
        latest = shown
        return shown
    }

    /** Feeds one peer report to the monitor, received at [at]. */
    @Synchronized
    fun peer(r: PeerReport, at: Double = clock()) {
        monitor.addPeerReport(r, at)
        trace?.peer(r, at)
    }

    /**
     * Starts over: the monitor is rebuilt at [at], buffered samples are
     * dropped and the receive counters are reset.
     */
    @Synchronized
    fun freshMonitor(at: Double = clock()) {
        // A new monitor drops all prior peer reports and the connection mark; connected must be
        // called again to set it.
        monitor = HearingMonitor(callStartedAt = at, connected = true)
        levels.clear()
        // Zeroed so the first share after a restart is taken from zero rather than from the old
        // call's totals.
        lastConcealed = Pair(0L, 0L)
        lastPackets = 0L
        trace?.event("hearing-monitor-fresh", at)
    }

    companion object {
        /** Maps a volume index within [min, max] to a fraction in 0..1. */
        fun volumeFraction(index: Int, min: Int, max: Int): Float =
            if (max <= min) 1f else ((index - min).toFloat() / (max - min)).coerceIn(0f, 1f)
    }
}
