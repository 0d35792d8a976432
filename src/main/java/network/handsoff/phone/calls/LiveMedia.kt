/*
 * Runs one call's media over a LiveKit room. connect builds the room with a device-module
 * customizer that routes record and playout errors, installs the capture gate as the audio
 * processor, collects room events for the room's life, and then joins. Far audio passes through
 * remoteSink and local audio through localSink, and both feed the hearing session. Volatile flags
 * are shared between SDK audio callbacks, the event coroutine and the public setters. applyMic and
 * startHearingIfDue re-check those flags on every call, so openMic, callLive, connect and the hold
 * setters may arrive in any order. close sets stopped first so the sinks drop buffers, then
 * cancels work and tears the room down.
 */
package network.handsoff.phone.calls

import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock

import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import livekit.org.webrtc.AudioTrackSink
import livekit.org.webrtc.audio.JavaAudioDeviceModule

import network.handsoff.phone.HearingSession
import network.handsoff.phone.MicCaptureTelemetry
import network.handsoff.phone.PeerSnapshot
import network.handsoff.phone.P2
import network.handsoff.phone.Probe
import network.handsoff.phone.PushContext
import network.handsoff.phone.TraceWriter
import network.handsoff.phone.seams.PcmTap

/**
 * [MediaPort] backed by a LiveKit [Room]: publishes the microphone through the
 * capture gate, subscribes far audio, and feeds both sides to the audio taps
 * and the hearing session.
 */
class LiveMedia(
    private val context: Context,
    private val callId: String,
    var peerName: String,
    var peerId: String,
    private val parent: CoroutineScope,
    private val endpointType: () -> Int,
    private val log: (String) -> Unit = {},
) : MediaPort {

    // The SupervisorJob is a child of the parent's job, so cancelling the parent cancels this
    // scope. A failing launch, such as a publish attempt, does not cancel its siblings, and close
    // can cancel this scope without touching the parent.
    private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
    // The controls receive a lambda rather than a value, so each read sees the current stopped
    // flag.
    private val controls = MicrophoneControls { stopped }
    // Assigned only after the room is built and the call is still running; close clears it.
    @Volatile private var room: Room? = null
    // Set after attachMicrophone has handed the new microphone to the controls.
    @Volatile private var microphone: LiveKitMicrophone? = null
    // Every capture line is both logged and traced.
    private val microphoneCaptureGate = MicrophoneCaptureGate({ AudioTaps.me }, note = {
        log(it)
        traceCapture(it)
    })

    // Splits a capture line into an event name and fields; the row is dropped when no trace writer
    // is attached.
    private fun traceCapture(line: String) {
        val (name, fields) = CaptureTrace.row(line)
        trace?.event(name, fields)
    }

    // Becomes true only after room.connect returns, so applyMic never publishes into a room that
    // has not joined.
    @Volatile private var joined = false
    @Volatile private var stopped = false
    // Set once RECORD_AUDIO is granted on the first publish pass; startHearingIfDue also requires
    // it.
    @Volatile private var published = false
    @Volatile private var micOpen = false
    /** Set by [callLive]; the hearing session waits for it. */
    @Volatile private var live = false
    // Set by answered(); until then the far tap receives no buffers, though playout health and the
    // hearing session still do.
    @Volatile private var admitted = false
    // Ensures localSink is added to the local track only once, however many times applyMic
    // publishes.
    @Volatile private var sinkAdded = false
    // Starts true; setFarAudio and setHeld combine it with held to choose each far track's volume.
    @Volatile private var farAudioOn = true
    private val micCaptureTelemetry = MicCaptureTelemetry()
    @Volatile private var hearing: HearingSession? = null
    @Volatile private var trace: TraceWriter? = null
    // Network path events go to whichever trace writer is current when they fire, because trace is
    // read inside the lambda. traceTo attaches and detaches the watch.
    private val networkWatch = NetworkWatchSlot {
        NetworkPathWatch(context, NetworkPathTrace { event, data -> trace?.event(event, data) })
    }
    private val roomTrace = RoomTraceFeed { event, data -> trace?.event(event, data) }
    @Volatile private var farAudioPublished = false
    @Volatile private var roomReconnecting = false
    @Volatile private var farFormatUnreadable = false
    @Volatile private var farSounded = false
    // Appended from the event coroutine and iterated by setFarAudio and setHeld on other threads.
    // Copy-on-write lets those loops run without a lock.
    private val remoteTracks = CopyOnWriteArrayList<RemoteAudioTrack>()
    private val playout = PlayoutHealth()

    // The arguments are: a remote is present, a promising remote has an audio publication, the
    // room is reconnecting, and some remote carries the audio promise.
    override var onFarAudioState: (Boolean, Boolean, Boolean, Boolean) -> Unit = { _, _, _, _ -> }
    override var onFirstFarSound: () -> Unit = {}
    override var onPeerWord: ((String?, String?) -> Unit)? = null
    override var onPeerLook: (() -> Unit)? = null
    override var onResumeState: ((Boolean, String) -> Unit)? = null

    private val answer: MicrophoneAnswer get() = controls.answer
    private val muted: Boolean get() = controls.muted
    private val held: Boolean get() = controls.held
    private val peerHeld: Boolean get() = controls.peerHeld
    /** The hold epoch this device last announced. */
    @Volatile private var ownEpoch: String = ""
    // Together with announcedHeld, this keeps the last announcement so attachMicrophone can replay
    // it to a microphone built afterwards.
    @Volatile private var holdAnnounced = false
    @Volatile private var announcedHeld = false

    /** Far audio: playout health, format check, the far tap once admitted,
     *  the hearing session, and the first-sound signal. */
    private val remoteSink = AudioTrackSink { buffer, bits, rate, channels, frames, _ ->
        if (stopped) return@AudioTrackSink
        // Every far buffer counts toward playout health, even before the call is admitted.
        playout.farBuffer()
        // Recomputed on every buffer. For example, a 24-bit buffer or one with zero frames sets
        // the flag, and the next 16-bit mono buffer clears it. farPathNotReady reports the flag.
        farFormatUnreadable = bits != 16 || channels < 1 || rate <= 0 || frames <= 0
        if (admitted) {
            AudioTaps.them?.onData(buffer, bits, rate, channels, frames, SystemClock.elapsedRealtimeNanos())
        }
        hearing?.onFar(buffer, bits, frames, channels)
        // Fires onFirstFarSound once, on the first buffer louder than -80 dBFS. rearmFirstFarSound
        // allows it to fire again.
        if (!farSounded && P2.dbfs(buffer, bits, frames, channels) > FAR_FLOOR_DB) {
            farSounded = true
            onFirstFarSound()
        }
    }

    // Receives this device's published microphone track, after applyMic attaches the sink.
    private val localSink = AudioTrackSink { buffer, bits, _, channels, frames, _ ->
        if (!stopped) hearing?.onMic(buffer, bits, frames, channels)
    }

    // Room rows are stamped with monotonic seconds and wall-clock seconds.
    private val roomRows = RoomRows(
        { SystemClock.elapsedRealtimeNanos() / 1e9 },
        { System.currentTimeMillis() / 1000.0 },
    )

    // The network watch runs only while a writer is present and the call has not stopped. Passing
    // null detaches it even after close.
    override fun traceTo(writer: TraceWriter?) {
        trace = writer
        roomRows.attach(writer)
        if (writer == null) networkWatch.detach() else if (!stopped) networkWatch.attach()
    }

    // Lets the next far buffer above the floor signal first sound again.
    override fun rearmFirstFarSound() { farSounded = false }

    // A track plays at full volume only when far audio is on and this side is not holding. Tracks
    // subscribed later are set to match in onRoomEvent.
    override fun setFarAudio(on: Boolean) {
        farAudioOn = on
        remoteTracks.forEach { it.setVolume(if (on && !held) 1.0 else 0.0) }
    }

    // Whichever of callLive and the first successful publish comes second starts the hearing
    // session.
    override fun callLive() {
        live = true
        startHearingIfDue()
    }

    override suspend fun connect(url: String, token: String) {
        // Room creation runs NonCancellable on the Default dispatcher, so a cancelled caller still
        // gets a finished room that the stopped check below can release.
        val createStart = android.os.SystemClock.elapsedRealtimeNanos()
        val room = withContext(kotlinx.coroutines.NonCancellable + Dispatchers.Default) {
            LiveKit.create(
                context.applicationContext,
                overrides = LiveKitOverrides(
                    audioOptions = AudioOptions(
                        audioHandler = NoAudioHandler(),
                        javaAudioDeviceModuleCustomizer = { builder ->
                            micCaptureTelemetry.install(builder)
                            builder.setAudioRecordErrorCallback(object : JavaAudioDeviceModule.AudioRecordErrorCallback {
                                // Record failures go to microphone telemetry and playout failures
                                // go to playout health; both kinds are also logged.
                                override fun onWebRtcAudioRecordInitError(errorMessage: String?) {
                                    recordError("record_init", null, errorMessage)
                                }

                                override fun onWebRtcAudioRecordStartError(
                                    errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode?,
                                    errorMessage: String?,
                                ) {
                                    recordError("record_start", errorCode?.name, errorMessage)
                                }

                                override fun onWebRtcAudioRecordError(errorMessage: String?) {
                                    recordError("record", null, errorMessage)
                                }
                            })
                            builder.setAudioTrackErrorCallback(object : JavaAudioDeviceModule.AudioTrackErrorCallback {
                                override fun onWebRtcAudioTrackInitError(errorMessage: String?) {
                                    playoutError("playout_init", null, errorMessage)
                                }

                                override fun onWebRtcAudioTrackStartError(
                                    errorCode: JavaAudioDeviceModule.AudioTrackStartErrorCode?,
                                    errorMessage: String?,
                                ) {
                                    playoutError("playout_start", errorCode?.name, errorMessage)
                                }

                                override fun onWebRtcAudioTrackError(errorMessage: String?) {
                                    playoutError("playout", null, errorMessage)
                                }
                            })
                        },
                        disableCommunicationModeWorkaround = true,
                        audioProcessorOptions = AudioProcessorOptions(microphoneCaptureGate, false),
                    ),
                ),
            )
        }
        // Creation time in milliseconds: for example, 250,000,000 ns elapsed becomes 250.
        roomRows.row(
            "room-create-ms",
            (android.os.SystemClock.elapsedRealtimeNanos() - createStart) / 1_000_000L,
        )
        // close may have run while the room was being built. The new room is then released in the
        // background, and the caller sees a cancellation instead of a live room.
        if (stopped) {
            MediaTeardown().start({}, { room.release() })
            throw CancellationException("call ended while the room was being built")
        }
        this.room = room
        // The microphone starts with the answer state known at this moment. attachMicrophone
        // replays any hold announced before the room existed.
        val mic = LiveKitMicrophone(room.localParticipant, microphoneCaptureGate, answer.isAnswered)
        attachMicrophone(mic)
        microphone = mic
        // Launched, not awaited: the event collection runs for the room's whole life.
        scope.launch(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) {
            room.events.events.collect { ev -> onRoomEvent(ev) }
        }
        val joinStart = android.os.SystemClock.elapsedRealtimeNanos()
        // Suspends until joined. If it throws, joined stays false and applyMic keeps waiting.
        room.connect(url, token)
        roomRows.row(
            "room-connect-ms",
            (android.os.SystemClock.elapsedRealtimeNanos() - joinStart) / 1_000_000L,
        )
        // Picks up remotes that were already in the room before any participant event arrives.
        reportFarAudio()
        joined = true
        log("room connected remote=${room.remoteParticipants.size} state=${room.state}")
        // Publishes for an openMic that arrived before the room joined.
        applyMic()
    }

    /** This device's capture/playout failures, recorded where each subsystem
     *  keeps its own judgement, and logged alike. */
    private fun recordError(what: String, code: String?, message: String?) {
        // Capture failures are recorded as microphone telemetry and then logged like playout
        // failures.
        micCaptureTelemetry.error(what, code)
        audioDeviceError(what, code, message)
    }

    private fun playoutError(what: String, code: String?, message: String?) {
        // Playout failures are counted toward playout health, which farPathNotReady consults.
        playout.failed(what, code, message)
        audioDeviceError(what, code, message)
    }

    private fun audioDeviceError(what: String, code: String?, message: String?) {
        // With no code or message, the doubled spaces are trimmed from the end of the line.
        log("audio device $what ${code.orEmpty()} ${message.orEmpty()}".trim())
    }

    /** Reports whether remotes exist and whether an always-publishing remote
     *  has an audio publication; `look` also re-reads the peer's hold. */
    private fun reportFarAudio(look: Boolean = true) {
        // heard needs both the promise attribute and an audio publication on the same remote. For
        // example, a promising remote with no audio track gives heard false while the fourth
        // argument is true.
        val remotes = room?.remoteParticipants?.values ?: emptyList()
        val heard = remotes.filter { it.attributes[AUDIO_PROMISE_ATTRIBUTE] == AUDIO_PROMISE_VALUE }.any { p ->
            p.trackPublications.values.any { it.kind == Track.Kind.AUDIO }
        }
        farAudioPublished = heard
        onFarAudioState(
            remotes.isNotEmpty(),
            heard,
            roomReconnecting,
            remotes.any { it.attributes[AUDIO_PROMISE_ATTRIBUTE] == AUDIO_PROMISE_VALUE },
        )
        // The attribute-change path passes look=false because it hands the peer's hold word over
        // directly.
        if (look) lookAtPeerHold()
    }

    /** Asks the listener to re-read the peer's hold. */
    private fun lookAtPeerHold() { onPeerLook?.invoke() }

    /** The call's peer: the remote whose identity is [peerId], or the first
     *  remote when no peer id is known. */
    private fun theirParticipant() = (room?.remoteParticipants?.values
        ?: emptyList()).let {
        // With a blank peerId, this takes the first remote in the map's iteration order; with no
        // remotes, it returns null.
        it.firstOrNull { p -> peerId.isBlank() || p.identity?.value == peerId }
    }
    // Returns (sid, hold attribute), with both values null when no peer matches.
    override fun peerWord() = theirParticipant().let { it?.sid?.value to it?.attributes?.get(HOLD_ATTRIBUTE) }

    /** The peer's sid and attributes read together; null when no peer matches. */
    private fun peerSnapshot(): PeerSnapshot? = theirParticipant()?.let {
        PeerSnapshot(it.sid.value, it.attributes)
    }

    private fun onRoomEvent(ev: RoomEvent) {
        when (ev) {
            is RoomEvent.TrackPublished -> {
                // Only the local microphone publication tells the microphone that its publication
                // changed.
                if (ev.participant === room?.localParticipant &&
                    ev.publication.source == Track.Source.MICROPHONE
                ) microphone?.publicationChanged()
            }
            is RoomEvent.Reconnecting, is RoomEvent.Disconnected -> {
                // Disconnected is treated like Reconnecting: the microphone is told, and applyMic
                // stops publishing while the flag is set.
                microphone?.reconnecting()
                roomReconnecting = true
            }
            is RoomEvent.Reconnected -> {
                microphone?.reconnected()
                roomReconnecting = false
            }
            is RoomEvent.Connected -> roomReconnecting = false
            else -> {}
        }
        roomSignal(ev)?.let(roomTrace::on)
        // The change counts only when it comes from a remote that is the call's peer, or from any
        // remote when peerId is blank.
        val wordPeer = (ev as? RoomEvent.ParticipantAttributesChanged)
            ?.takeIf { it.participant !== room?.localParticipant }
            ?.takeIf { peerId.isBlank() || it.participant.identity?.value == peerId }
        reportFarAudio(look = wordPeer == null)
        // A peer attribute change hands its hon.hold word to the listener.
        wordPeer?.let { onPeerWord?.invoke(it.participant.sid.value, it.changedAttributes[HOLD_ATTRIBUTE]) }
        when (ev) {
            is RoomEvent.TrackSubscribed -> (ev.track as? RemoteAudioTrack)?.let { track ->
                track.addSink(remoteSink)
                remoteTracks += track
                // A track arriving during a hold or while far audio is off starts silent, matching
                // setHeld and setFarAudio.
                if (held || !farAudioOn) track.setVolume(0.0)
                log("far track subscribed")
            }
            is RoomEvent.DataReceived -> hearing?.onData(
                ev.topic,
                ev.data,
                ev.participant?.identity?.value,
            )
            is RoomEvent.Disconnected -> log("room disconnected ${ev.reason.name}")
            is RoomEvent.Reconnecting -> log("room reconnecting")
            is RoomEvent.Reconnected -> log("room reconnected")
            is RoomEvent.ParticipantConnected,
            is RoomEvent.ParticipantDisconnected,
            is RoomEvent.TrackSubscriptionFailed,
            -> log("room ${ev::class.java.simpleName}")
            else -> Unit
        }
    }

    /** The declared allowlist. An added LiveKit event must deliberately become
     *  a room signal before it is traced. */
    private fun roomSignal(ev: RoomEvent): RoomSignal? {
        // A participant is theirs only if it is remote and matches peerId, or if peerId is blank.
        fun theirs(participant: Participant) =
            participant is RemoteParticipant &&
                (peerId.isBlank() || participant.identity?.value == peerId)
        fun audio(publication: TrackPublication) = publication.kind == Track.Kind.AUDIO
        return when (ev) {
            is RoomEvent.Reconnecting -> RoomSignal.Reconnecting
            is RoomEvent.Reconnected -> RoomSignal.Reconnected
            is RoomEvent.Disconnected -> RoomSignal.Disconnected(ev.reason.name)
            is RoomEvent.TrackPublished -> when {
                // For this device, only microphone publications are traced; others map to null.
                ev.participant === room?.localParticipant ->
                    ev.publication.takeIf { it.source == Track.Source.MICROPHONE }
                        ?.let { RoomSignal.MicrophonePublished(it.sid, it.muted) }
                theirs(ev.participant) && audio(ev.publication) ->
                    RoomSignal.PeerAudioPublished(ev.publication.sid, ev.publication.muted)
                else -> null
            }
            is RoomEvent.TrackUnpublished -> when {
                ev.participant === room?.localParticipant ->
                    ev.publication.takeIf { it.source == Track.Source.MICROPHONE }
                        ?.let { RoomSignal.MicrophoneUnpublished(it.sid, it.muted) }
                theirs(ev.participant) && audio(ev.publication) ->
                    RoomSignal.PeerAudioUnpublished(ev.publication.sid, ev.publication.muted)
                else -> null
            }
            is RoomEvent.TrackSubscribed ->
                if (theirs(ev.participant) && audio(ev.publication))
                    RoomSignal.PeerAudioSubscribed(ev.publication.sid) else null
            is RoomEvent.TrackUnsubscribed ->
                if (theirs(ev.participant) && ev.track is RemoteAudioTrack)
                    // The unsubscribed track's sid may be null, in which case an empty string is
                    // traced.
                    RoomSignal.PeerAudioUnsubscribed(ev.track.sid.orEmpty()) else null
            is RoomEvent.TrackSubscriptionFailed ->
                if (theirs(ev.participant)) RoomSignal.PeerAudioSubscribeFailed(ev.sid) else null
            is RoomEvent.TrackMuted ->
                if (theirs(ev.participant) && audio(ev.publication))
                    RoomSignal.PeerAudioMuted(ev.publication.sid, true) else null
            is RoomEvent.TrackUnmuted ->
                if (theirs(ev.participant) && audio(ev.publication))
                    RoomSignal.PeerAudioMuted(ev.publication.sid, false) else null
            is RoomEvent.TrackStreamStateChanged ->
                if (audio(ev.trackPublication))
                    // Stream state changes are filtered only by kind, not by participant.
                    RoomSignal.PeerAudioStream(ev.trackPublication.sid, ev.streamState.name) else null
            is RoomEvent.ParticipantConnected ->
                if (theirs(ev.participant)) RoomSignal.PeerJoined(ev.participant.sid.value) else null
            is RoomEvent.ParticipantDisconnected ->
                if (theirs(ev.participant)) RoomSignal.PeerLeft(ev.participant.sid.value) else null
            else -> null
        }
    }

    // Clears this device's buffered audio from the given tap at answer time.
    override fun clearOwnAtAnswer(tap: PcmTap) =
        microphoneCaptureGate.clearOwn(tap)

    // Keeps this device's buffered audio for the given tap at answer time, passing zeroMs through
    // to the gate.
    override fun keepOwnAtAnswer(tap: PcmTap, zeroMs: Long) {
        microphoneCaptureGate.keepOwn(tap, zeroMs)
    }

    /** Admits the far tap and marks the microphone answered. */
    override fun answered() { admitted = true; controls.answered() }

    /** Admits captured audio from the given point of the call, then answers. */
    override fun answered(fromSeconds: Double, callStartElapsedMs: Long) { microphoneCaptureGate.admitFrom(callStartElapsedMs, fromSeconds); answered() }

    // Returns null when the gate's evidence is advancing. Otherwise the checks run in order:
    // stopped, no buffer ever arrived (lastAtNanos is zero), an unsupported shape, and finally
    // stalled callbacks.
    override fun captureNotReady(): String? {
        if (stopped) return "the call is over"
        val snapshot = microphoneCaptureGate.evidence()
        if (snapshot.advancing(android.os.SystemClock.elapsedRealtimeNanos())) {
            return null
        }
        return when {
            snapshot.lastAtNanos == 0L ->
                "no processed microphone buffer has arrived (published=$published)"
            !snapshot.supported ->
                "the processed buffer's shape is not one the gate reads " +
                    "(frames=${snapshot.frames} rate=${snapshot.rate})"
            else ->
                "the microphone callbacks are not advancing " +
                    "(run=${snapshot.buffers} unsupported=${snapshot.unsupportedBuffers} " +
                    "tapFailures=${snapshot.tapFailures})"
        }
    }

    // Combines the far-side flags, tap presence and playout health into one reason string; null
    // means ready.
    override fun farPathNotReady(): String? = FarPath.notReady(
        stopped,
        joined,
        roomReconnecting,
        AudioTaps.them != null,
        farAudioPublished,
        remoteTracks.isNotEmpty(),
        farFormatUnreadable,
        playout.notReady(),
    )

    /** Hands the microphone to the controls and replays a hold already announced. */
    internal fun attachMicrophone(mic: PausableMicrophone) {
        controls.attach(mic)
        if (holdAnnounced) mic.announceHold(announcedHeld, ownEpoch)
    }

    // micOpen is never cleared here; muting and holding go through the controls.
    override fun openMic() { micOpen = true; applyMic() }

    override fun setMuted(muted: Boolean) {
        // Nothing changes when the controls report the state was already set.
        if (!controls.setMuted(muted)) return
        applyMic()
    }

    override fun setHeld(held: Boolean) {
        if (!controls.setHeld(held)) return
        // Unholding restores full volume only if far audio is still on.
        remoteTracks.forEach { it.setVolume(if (!held && farAudioOn) 1.0 else 0.0) }
        // The hearing session rests while either side holds.
        hearing?.setSuspended(held || peerHeld)
        applyMic()
    }

    /** Their side paused. */
    override fun setPeerHeld(peerHeld: Boolean) {
        // Ignored when the peer's hold state is unchanged.
        if (!controls.setPeerHeld(peerHeld)) return
        hearing?.setSuspended(held || peerHeld)
        applyMic()
    }

    /** Announce our hold state and epoch to the hearing session and the
     *  microphone, and trace it. */
    override fun announceHold(held: Boolean, epoch: String) {
        // Announcements after close are dropped, so a microphone or hearing session that has been
        // torn down is never touched.
        if (stopped) return
        holdAnnounced = true
        announcedHeld = held
        ownEpoch = epoch
        hearing?.setEpoch(epoch)
        microphone?.announceHold(held, epoch)
        // Only the first eight characters of the epoch are traced.
        trace?.event("call-hold-signal", mapOf(
            "state" to (if (held) "held" else "active"), "epoch" to epoch.take(8),
        ))
        applyMic()
    }

    /** One converger: publish when the microphone is open and the room is
     *  joined. Guarded by a mutex so overlapping calls publish in turn. */
    private val micLock = Mutex()
    // Returns quietly before openMic, during a reconnect, or before the room joins. Each of those
    // cases relies on a later call to publish.
    private fun applyMic() {
        if (!micOpen || roomReconnecting) return
        val room = room
        if (room == null || !joined) { log("mic waits: room not joined yet (muted=$muted held=$held)"); return }
        // Every call launches its own attempt. The mutex runs attempts one at a time, so publish
        // and keepPublished never overlap.
        scope.launch {
            micLock.withLock {
                try {
                    if (!published) {
                        // Permission is checked only while nothing has been published. A denial
                        // leaves published false, so the hearing session never starts and later
                        // calls check again.
                        if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED
                        ) {
                            log("RECORD_AUDIO not granted: listen-only")
                            return@launch
                        }
                        // Set before startHearingIfDue so that call sees the microphone as
                        // published.
                        published = true
                        startHearingIfDue()
                    }
                    val mic = microphone ?: return@launch
                    // The controls reapply their state before every publish, including repeat
                    // passes after a mute or hold change.
                    controls.reapply()
                    val lt = mic.publish()
                    // Restores run only while the room is connected and not reconnecting; restore
                    // failures are logged rather than thrown.
                    mic.keepPublished(scope, { !roomReconnecting && room.state == Room.State.CONNECTED }, { e ->
                        log("mic restore failed ${e::class.java.simpleName}: ${e.message}")
                    })
                    // The sink goes on the track returned by the first successful publish only.
                    if (!sinkAdded) { lt.addSink(localSink); sinkAdded = true }
                    log("mic published muted=$muted held=$held")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    log("mic failed ${e::class.java.simpleName}: ${e.message}")
                }
            }
        }
    }

    /** Open the hearing session once the call is live and the microphone is
     *  published. */
    private fun startHearingIfDue() {
        // Requires both live and published; the null check keeps a second call from building
        // another session.
        if (!live || !published || hearing != null) return
        val identity = PushContext(callId, null, Probe.clock.wallMs(), Probe.clock.elapsedMs())
        // The session reads room, mute, hold and peer identity through lambdas, so it always sees
        // current values.
        hearing = HearingSession(
            context = context,
            identity = identity,
            scope = scope,
            room = { room },
            localMuted = { muted },
            paused = { held },
            endpointKind = endpointType(),
            peerName = peerName,
            log = { },
            microphoneTelemetry = micCaptureTelemetry,
            peerIdentity = { peerId.takeIf(String::isNotBlank) },
            farHoldEpoch = ::farHoldEpoch,
            peerSnapshot = ::peerSnapshot,
            onResumeState = { failed, line ->
                onResumeState?.invoke(failed, line)
            },
            onPeerLook = ::lookAtPeerHold,
            trace = trace,
        ).also { learning ->
            learning.setEpoch(ownEpoch)
            learning.setSuspended(held || peerHeld)  // caught up if either pause arrived first
            // Seeding happens before start, so the first work the session does already sees the
            // epoch and the pause state.
            learning.start()
        }
    }

    /** The far side's hold epoch, read from the remotes' attributes. */
    private fun farHoldEpoch(): String? {
        // Passes each remote's identity and attributes, plus the peer id or null when it is blank,
        // to HearingSession.holdEpochOf.
        val remotes = room?.remoteParticipants?.values ?: emptyList()
        return HearingSession.holdEpochOf(
            remotes.map { it.identity?.value to it.attributes },
            peerId.takeIf(String::isNotBlank),
        )
    }

    fun hearingNote(name: String, detail: Map<String, String> = emptyMap()) {
        // Dropped when no trace writer is attached.
        trace?.event(name, detail)
    }

    fun setSpeakerChosen(chosen: Boolean) {
        // Has no effect before the hearing session starts or after close.
        hearing?.setSpeakerChosen(chosen)
    }

    fun setEndpoint(type: Int?) {
        hearing?.setEndpoint(type)
    }

    // These three report false when no hearing session exists.
    override val sawHearingFailure: Boolean get() = hearing?.sawFailure == true

    override val hearingLasted: Boolean get() = hearing?.lastedFailure == true

    override fun freezeHearingTrouble(): Boolean = hearing?.freezeTrouble() == true

    // Synchronized together with the stopped check, so a second close returns without repeating
    // teardown.
    @Synchronized
    override fun close() {
        if (stopped) return
        // Stop intake before the room is torn down.
        stopped = true
        // The capture gate closes before the scope is cancelled, so capture intake ends first.
        microphoneCaptureGate.close()
        networkWatch.detach()
        // Cancelling stops the event collector and any pending applyMic attempt.
        scope.cancel()
        hearing?.let { h ->
            log("lights ${h.summary()}")
            h.stop()
        }
        hearing = null
        // The room is disconnected and released in the background, with a log line when the
        // disconnect times out.
        room?.let {
            val cleanup = MediaTeardown()
            cleanup.start(
                disconnect = { it.disconnect() },
                release = { it.release() },
                timedOut = { log("room disconnect exceeded 5000 ms; releasing") },
            )
        }
        room = null
    }

    // Always false for this media port.
    override val canWarmCapture: Boolean get() = false

    private companion object {
        /**
         * The level, in dBFS, that a far buffer must exceed to count as the first sound.
         */
        const val FAR_FLOOR_DB = -80.0
    }
}
