/*
 * Runs one call's hearing checks on a one-second beat. PCM from both sides comes in through onFar
 * and onMic and goes into the engine's level buffer. Each tick turns those levels, the far track's
 * receive statistics, the route and the volume into lights, sends our report to the far phone and
 * hands the lines to HearingLive. Far reports come in through onData and must pass the hold gate
 * before the engine and the resume watch see them. setSuspended and setEpoch carry the hold state.
 * start launches the beat, and after stop all incoming audio and data are ignored.
 */
package network.handsoff.phone

import android.content.Context
import android.media.AudioManager
import android.os.SystemClock

import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.RemoteAudioTrack

import java.nio.ByteBuffer
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import network.handsoff.phone.calls.HOLD_EPOCH_ATTRIBUTE
import network.handsoff.phone.calls.HearingTrouble
import network.handsoff.phone.core.Light
import network.handsoff.phone.core.LightLabel
import network.handsoff.phone.core.PeerReport

/**
 * One call's hearing checks: both sides' audio is measured into a [HearingEngine], reports are
 * traded with the far phone as data messages on [H1.TOPIC], and every tick's lines go to
 * [HearingLive] for the call screen. A hold rests it; after the resume, [HoldEvidenceGate] decides
 * which reports count and [ResumeWatch] whether both directions came back. [HearingTrouble] keeps
 * what the end of the call reports.
 */
class HearingSession(
    context: Context,
    private val identity: PushContext,
    private val scope: CoroutineScope,
    private val room: () -> Room?,
    private val localMuted: () -> Boolean,
    private val paused: () -> Boolean,
    endpointKind: Int?,
    peerName: String,
    private val log: (String) -> Unit,
    microphoneTelemetry: MicCaptureTelemetry,
    private val peerIdentity: () -> String?,
    private val farHoldEpoch: () -> String?,
    private val peerSnapshot: () -> PeerSnapshot?,
    private val onResumeState: (Boolean, String) -> Unit,
    private val onPeerLook: () -> Unit,
    trace: TraceWriter?,
    private val clock: () -> Double = { SystemClock.elapsedRealtimeNanos() / 1e9 },
) {
    // Read only by volume(), for the voice-call stream's current, minimum and maximum levels.
    private val audio = context.getSystemService(AudioManager::class.java)
    // The engine takes the session's clock, so levels, reports and ticks share one time base in
    // seconds. It gets a trace sink only when a TraceWriter was given.
    private val engine = HearingEngine(clock, trace?.let { t -> HearingTrace({ t.line(it) }) }, peerName)
    // Every tick runs through this, so stop can cancel a tick that is already in progress as well
    // as the loop.
    private val work = HearingTickWork(scope)
    private val gate = HoldEvidenceGate()
    private val resume = ResumeWatch()
    private val heldSound = HeldSoundCount()
    private val trouble = HearingTrouble(clock = clock)
    // The lambda is read whenever diagnostics are gathered, so the call id, mute state and pause
    // state are current at that moment.
    private val diagnostics = MicDiagnostics(context, microphoneTelemetry) {
        mapOf("callId" to identity.callId, "muted" to localMuted(), "paused" to paused())
    }
    // Fixed from the endpoint at construction. Later setEndpoint calls change only the route,
    // never this.
    private val headphonesAtStart = H1.isHeadphones(endpointKind)
    // These flags are @Volatile because setters and audio callbacks write them on other threads
    // while the tick coroutine reads them.
    @Volatile private var endpoint: Int? = endpointKind
    @Volatile private var speakerChosen = false
    @Volatile private var suspended = false
    @Volatile private var stopped = false
    // Counts only the far reports the gate admitted. summary() prints it.
    @Volatile private var reports = 0
    private var ticker: Job? = null
    // The previous statistics reading after the debug overrides. Frozen packets and the pinned
    // concealed share both build on it.
    private var lastRtp: HearingEngine.Rtp? = null

    /** Red was shown, or a resume failed, at any point of the call so far. */
    val sawFailure: Boolean get() = trouble.troubled

    /** A red lasted, or a resume failed. */
    val lastedFailure: Boolean get() = trouble.lasted

    /** Settles the call's trouble; later calls return the same answer. */
    fun freezeTrouble(): Boolean = trouble.freeze()

    // The engine is told the call connected before the first tick. That tick comes one TICK_MS
    // after start, because each loop turn waits before it works.
    fun start() {
        engine.connected()
        H1Debug.session = this
        MicDiagnosticControl.attach(diagnostics)
        ticker = scope.launch {
            while (isActive) {
                delay(TICK_MS)
                work.perform { tick() }
            }
        }
    }

    // stopped is set first, so audio and data callbacks that race with the cancels below return at
    // once.
    fun stop() {
        stopped = true
        ticker?.cancel()
        work.cancel()
        MicDiagnosticControl.detach(diagnostics)
        // The debug hook is cleared only while it still points here, so a newer session that took
        // it over keeps it.
        if (H1Debug.session === this) H1Debug.session = null
        HearingLive.clear()
    }

    /** The lights last shown, for the call's log line. */
    fun summary(): String {
        // With no tick shown yet, only the report count is given.
        val shown = engine.latest ?: return "not measured reports=$reports"
        return "they=${LightLabel.of(shown.status.theyHearYou).light} " +
            "you=${LightLabel.of(shown.status.youHearThem).light} " +
            "reports=$reports troubled=${trouble.troubled}"
    }

    /** Our hold epoch; the first one after a hold ended starts the resume check. */
    fun setEpoch(epoch: String) {
        // gate.setEpoch returns true only for the first epoch after a hold ended. Repeated epochs
        // therefore do not start the resume check again.
        val now = clock()
        if (gate.setEpoch(epoch, now)) resumed(now)
    }

    /** Either side holds: the checks rest, and far sound heard meanwhile is only counted. */
    @Synchronized
    fun setSuspended(value: Boolean) {
        // A repeated value returns here, so a second hold signal does not reset the gate, the
        // trouble state or the held-sound count.
        if (value == suspended) return
        suspended = value
        val now = clock()
        if (value) {
            // The gate, the trouble state and the held-sound count all start their hold together,
            // so a hold begins from zero.
            gate.holdBegan()
            trouble.held()
            heldSound.reset()
            engine.event("hearing-suspended", at = now)
        } else {
            // The unsuspend event carries the far sound counted during the hold.
            gate.holdEnded(now)
            engine.event("hearing-unsuspended", heldSound.detail(), now)
        }
    }

    fun setEndpoint(type: Int?) { endpoint = type }

    fun setSpeakerChosen(chosen: Boolean) { speakerChosen = chosen }

    fun note(name: String, detail: Map<String, String> = emptyMap()) = engine.event(name, detail)

    // P2.samples yields null for a buffer it cannot read, and that buffer is dropped. The time
    // stamp is the arrival time, not the capture time.
    fun onFar(buffer: ByteBuffer, bits: Int, frames: Int, channels: Int) {
        if (stopped) return
        P2.samples(buffer, bits, frames, channels)?.let { engine.levels.addFar(clock(), it) }
    }

    fun onMic(buffer: ByteBuffer, bits: Int, frames: Int, channels: Int) {
        if (stopped) return
        P2.samples(buffer, bits, frames, channels)?.let { engine.levels.addMic(clock(), it) }
    }

    /** A data message: the far phone's report on [H1.TOPIC], read when [HoldEvidenceGate] admits it. */
    fun onData(topic: String?, data: ByteArray, from: String? = null) {
        // Messages on other topics, and any message after stop, are ignored.
        if (stopped || topic != H1.TOPIC) return
        val peer = peerIdentity()
        // The sender is checked only when both the sender and the expected peer are known. A
        // message with no sender, or one that arrives before the peer id is known, is still read.
        if (from != null && peer != null && from != peer) return
        val now = clock()
        // Text that is not exactly one JSON value throws IllegalArgumentException. The message is
        // logged and dropped.
        val root = try {
            JsonParse.parse(String(data, Charsets.UTF_8))
        } catch (e: IllegalArgumentException) {
            log("hearing report is not JSON")
            return
        }
        // The codec reports its own reason for refusing through the log callback. A refused report
        // ends here.
        val report = PeerReportCodec.decode(root) { log("hearing report refused: $it") } ?: return
        // The hold epoch this phone announced, as the far phone echoes it. It is read from the raw
        // tree, beside the decoded report.
        val echoed = (root as? Map<*, *>)?.get("honHoldEpoch") as? String
        // The gate weighs the report's send time, the echoed epoch and the peer's current snapshot
        // against our own hold state.
        if (!gate.admit(report.sentAt, echoed, now, peerSnapshot(), suspended).read) {
            // A refused report may mean the peer's hold changed; its attributes are read again.
            if (!suspended) onPeerLook()
            return
        }
        // Only admitted reports reach the engine and the resume watch, stamped with their arrival
        // time.
        reports++
        engine.peer(report, now)
        resume.farReport(now, report.muted, report.mic, engine.voiceDb)
    }

    // Runs once per beat. It can start a resume when the epoch is overdue. It only counts far
    // sound while held. Otherwise it shows lights, sends a report and turns the resume watch's
    // verdict into a state callback.
    private suspend fun tick() {
        // The beat is tagged before the reads below suspend, so a hold that starts meanwhile drops it.
        val generation = trouble.generation()
        val now = clock()
        // When the resume epoch is overdue, the gate may still allow a resume without it, so the
        // check does not wait forever for an epoch.
        if (gate.epochOverdue(now) && gate.resumeWithoutEpoch(now)) resumed(now)
        // While held, draining keeps both queues from growing. Far windows are only counted, mic
        // windows are dropped, and no report goes out.
        if (suspended) {
            heldSound.add(engine.levels.drain().far, engine.voiceDb)
            return
        }
        // Read once, so the engine and the resume watch judge the same mute state in this tick.
        val muted = localMuted()
        // Debug overrides win over the measured route, the start headphones and the volume.
        val shown = engine.tick(
            HearingEngine.Inputs(
                now = now,
                muted = muted,
                rtp = rtp(),
                route = H1Debug.routeOverride ?: H1.route(endpoint),
                headphonesAtStart = H1Debug.headphonesAtStartOverride ?: headphonesAtStart,
                speakerChosen = speakerChosen,
                volume = H1Debug.volumeOverride ?: volume(),
            ),
        )
        send(shown.report)
        val status = shown.status
        HearingLive.set(
            shown.they.text, shown.you.text, shown.they.detail, shown.you.detail,
            status.theyHearYou, status.youHearThem,
        )
        // A red in either direction counts as trouble. The generation taken at the start lets the
        // trouble state ignore a beat that a hold overtook.
        trouble.tick(generation, status.theyHearYou is Light.No || status.youHearThem is Light.No)
        // The settle window comes from the gate and the peer's latest snapshot. The watch decides
        // from the mic voice time, mute and both greens.
        when (resume.tick(now, shown.micVoiceAt, muted, status.theyHearYou.isGreen, status.youHearThem.isGreen,
            gate.settleUntil(peerSnapshot()))) {
            ResumeWatch.Verdict.FAILED -> {
                trouble.resumeFailed()
                // With no failed direction recorded, the line names both.
                onResumeState(true, ResumeWatch.failedLine(resume.failedDirection ?: "both"))
            }
            ResumeWatch.Verdict.RECOVERED -> {
                // Only a recovery ends the gate's check. A cleared verdict leaves the check
                // running.
                gate.endCheck()
                onResumeState(false, "call-resume-recovered")
            }
            ResumeWatch.Verdict.CLEARED -> onResumeState(false, "call-resume-cleared")
            ResumeWatch.Verdict.NONE -> Unit
        }
    }

    /** A resume began at [now]: the evidence from before the hold is dropped. */
    private fun resumed(now: Double) {
        // The engine's monitoring and the resume watch both restart at the same moment.
        engine.freshMonitor(now)
        resume.begin(now)
    }

    /** Our report, echoing the far side's hold epoch so its gate can tell it is current. */
    private suspend fun send(report: PeerReport) {
        // With no room or no local participant, the tick's report is simply not sent.
        val local = room()?.localParticipant ?: return
        // An unknown far epoch is echoed as empty text.
        val body = PeerReportCodec.encodeForWire(report, farHoldEpoch().orEmpty()).toByteArray(Charsets.UTF_8)
        // Sent LOSSY, so a lost message is not resent. The next tick's report replaces it, and a
        // failure is only logged.
        local.publishData(body, DataPublishReliability.LOSSY, H1.TOPIC).onFailure {
            log("hearing report not sent: ${it.message}")
        }
    }

    /** The far track's receive statistics, or null when none can be read. */
    private suspend fun rtp(): HearingEngine.Rtp? {
        // The debug switch makes the engine see no statistics at all.
        if (H1Debug.statsBlocked) return null
        val peer = peerIdentity()
        // Takes the first remote audio track among the peer's publications, or among every
        // remote's when the peer id is unknown.
        val track = room()?.remoteParticipants?.values
            ?.filter { peer == null || it.identity?.value == peer }
            ?.flatMap { it.trackPublications.values }
            ?.firstNotNullOfOrNull { it.track as? RemoteAudioTrack } ?: return null
        // The statistics call gets 500 ms. A timeout yields null.
        val report = try {
            withTimeoutOrNull(STATS_TIMEOUT_MS) { track.getRTCStats() }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that stop or scope cancellation still ends the tick. Any
            // other failure counts as no statistics.
            throw e
        } catch (e: Exception) {
            null
        } ?: return null
        // Only the first inbound-rtp entry is read. A missing or non-numeric member counts as 0.
        val inbound = report.statsMap.values.firstOrNull { it.type == "inbound-rtp" } ?: return null
        fun count(key: String) = (inbound.members[key] as? Number)?.toLong() ?: 0L
        val read = HearingEngine.Rtp(count("packetsReceived"), count("concealedSamples"), count("totalSamplesReceived"))
        val last = lastRtp
        // Frozen packets keep the last count; a pinned share conceals that part of the new samples.
        val rtp = read.copy(
            packets = if (H1Debug.packetsFrozen && last != null) last.packets else read.packets,
            concealedSamples = if (H1Debug.concealedShare > 0f && last != null) {
                // For example, with a last reading of 100 concealed and 48,000 total, a new total
                // of 96,000 and a share of 0.5, this gives 100 + 24,000 = 24,100 concealed.
                last.concealedSamples + ((read.totalSamples - last.totalSamples) * H1Debug.concealedShare).toLong()
            } else read.concealedSamples,
        )
        // The adjusted value is kept, so frozen packets stay frozen and the pinned concealment
        // keeps adding up across ticks.
        lastRtp = rtp
        return rtp
    }

    // The engine turns the current level into a fraction between the stream's minimum and maximum.
    private fun volume(): Float = HearingEngine.volumeFraction(
        audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
        audio.getStreamMinVolume(AudioManager.STREAM_VOICE_CALL),
        audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
    )

    companion object {
        // TICK_MS is the wait between beats.
        private const val TICK_MS = 1_000L
        // STATS_TIMEOUT_MS bounds each statistics read, keeping it well inside one beat.
        private const val STATS_TIMEOUT_MS = 500L

        /** The hold epoch the peer (or, with no peer id, the first remote) announces in its attributes. */
        fun holdEpochOf(remotes: List<Pair<String?, Map<String, String>>>, peerId: String?): String? =
            remotes.firstOrNull { peerId == null || it.first == peerId }?.second?.get(HOLD_EPOCH_ATTRIBUTE)
    }
}
