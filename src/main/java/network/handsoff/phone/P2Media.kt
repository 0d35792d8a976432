/*
 * Runs the media side of one call on a LiveKit room. prepare() launches doPrepare, which fetches a
 * token with retries, builds the Room with audio-device error callbacks and a capture gate, starts
 * collecting room events and connects; answered() waits for that job and publishes the microphone
 * only if the connection succeeded. Two AudioTrackSinks tap every remote and local frame into the
 * recording and hearing session, when set, and into level traces emitted as p2_levels events. Mute
 * and hold state is kept here and reapplied to the microphone, recording and remote volumes;
 * stop() cancels the scope and releases everything.
 */
package network.handsoff.phone

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock

import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track

import java.io.IOException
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

import livekit.org.webrtc.AudioTrackSink
import livekit.org.webrtc.audio.JavaAudioDeviceModule

import network.handsoff.phone.calls.LiveKitMicrophone
import network.handsoff.phone.calls.MicrophoneCaptureGate

// p2: media for one call. On "prepare", fetch a LiveKit token (on IO) and build a Room
// on a background thread, then connect it. On "answered", wait for the preparation and
// publish the microphone once the room is ready.
//
// The media ticket fetch is debug-only in this build.
class P2Media(
    private val context: Context,
    private val push: PushContext,
    parent: CoroutineScope,
) {
    /**
     * The value is always stored, and is also passed to the current hearing session when one
     * exists.
     */
    @Volatile
    var endpointType: Int? = null
        set(value) {
            field = value
            hearing?.setEndpoint(value)
        }

    // Child of the parent scope; cancelled in stop().
    private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
    /**
     * Job of doPrepare; answered() joins it, so prepare() must run first, or answered() finds
     * null, skips the join and, with ready still false, publishes nothing.
     */
    internal var prepared: Job? = null
    private var publishing: Job? = null

    @Volatile internal var ready = false // set once the room is connected
    /**
     * Set by stop() and read right after room creation, because that step ignores cancellation.
     */
    @Volatile private var stopped = false
    /**
     * The same gate instance is passed to the room as capture post-processor and to each
     * LiveKitMicrophone built here.
     */
    private val microphoneCaptureGate = MicrophoneCaptureGate()
    /**
     * Assigned only after a build that finished before stop(); cleared by stop().
     */
    private var room: Room? = null
    @Volatile private var microphone: LiveKitMicrophone? = null

    /**
     * Mute and hold are reapplied to each new microphone and before each publish, so flags set
     * before the room exists still take effect.
     */
    @Volatile private var muted = false
    @Volatile private var held = false
    /**
     * True from Reconnecting or Disconnected until Reconnected or Connected; while true, the
     * condition given to keepPublished is false.
     */
    @Volatile private var roomReconnecting = false

    // the subscribed remote audio tracks; their volume is zeroed while on hold
    private val remoteTracks = CopyOnWriteArrayList<RemoteAudioTrack>()
    @Volatile private var recording: CallRecording? = null
    @Volatile private var hearing: HearingSession? = null

    // level traces, flushed as p2_levels events whenever one is full
    private val remoteTrace = LevelTrace("remote")
    private val localTrace = LevelTrace("local")

    /**
     * Its update() result decides when p2_first_remote_audio is emitted.
     */
    private val remoteFirst = FirstSound()
    @Volatile private var localFirstSeen = false // set on the first local frame
    /**
     * The track that already has localSink attached, so publishing the same track again adds no
     * second sink.
     */
    private var microphoneSinkTrack: LocalAudioTrack? = null
    /**
     * Installed into the audio device builder and told of AudioRecord errors through recordError.
     */
    private val micCaptureTelemetry = MicCaptureTelemetry()

    // receives every frame of the far side's audio
    private val remoteSink = AudioTrackSink { data, bitsPerSample, sampleRate, channels, frames, _ ->
        recording?.themTap?.onData(data, bitsPerSample, sampleRate, channels, frames, SystemClock.elapsedRealtimeNanos())
        hearing?.onFar(data, bitsPerSample, frames, channels)
        val dbfs = P2.dbfs(data, bitsPerSample, frames, channels)
        remoteTrace.add(Probe.clock.wallMs(), Probe.clock.elapsedMs(), dbfs, frames, sampleRate)
        // The level is rounded to a whole dB, e.g. -23.6 is sent as -24.
        if (remoteFirst.update(dbfs)) Probe.emit("p2_first_remote_audio", push, mapOf("level_db" to Math.round(dbfs)))
        // A full trace is flushed right away, on the thread that delivered the frame.
        if (remoteTrace.full()) flushTrace(remoteTrace)
    }

    private val localSink = AudioTrackSink { data, bitsPerSample, sampleRate, channels, frames, _ ->
        recording?.meTap?.onData(data, bitsPerSample, sampleRate, channels, frames, SystemClock.elapsedRealtimeNanos())
        hearing?.onMic(data, bitsPerSample, frames, channels)
        val dbfs = P2.dbfs(data, bitsPerSample, frames, channels)
        localTrace.add(Probe.clock.wallMs(), Probe.clock.elapsedMs(), dbfs, frames, sampleRate)
        // Unlike the remote side, the first local frame is reported whatever its level, and the
        // flag keeps later frames from reporting.
        if (!localFirstSeen) {
            localFirstSeen = true
            Probe.emit("p2_first_local_frame", push, mapOf("level_db" to Math.round(dbfs)))
        }
        if (localTrace.full()) flushTrace(localTrace)
    }

    fun prepare() {
        // Replaces any earlier job reference without cancelling that job.
        prepared = scope.launch { doPrepare() }
    }

    fun answered() {
        publishing = scope.launch {
            // The join returns whether doPrepare succeeded or failed; ready tells which.
            prepared?.join()
            if (ready) publishMicrophone()
        }
    }

    // Fetches the token (retried by TokenRetry), builds the Room off the main thread and
    // connects it.
    internal suspend fun doPrepare() {
        val fetchStart = Probe.clock.elapsedMs()
        val reply = try {
            // The first callback gets each attempt number, e.g. attempt 3 shows "Connecting...
            // (try 3 of N)" with N being TokenRetry.TRIES; the second reports each failed attempt
            // with its number.
            TokenRetry.run(
                { attempt ->
                    CallStatus.connecting = if (attempt == 1) "Connecting..." else "Connecting... (try $attempt of ${TokenRetry.TRIES})"
                },
                { attempt, e -> fail("token", e, mapOf("try" to attempt, "tries" to TokenRetry.TRIES)) },
            ) { withContext(Dispatchers.IO) { fetchToken() } }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so stop() can end the coroutine; an IOException or
            // IllegalStateException counts as a failed fetch.
            throw e
        } catch (e: IOException) {
            // An IOException only changes the status text; no p2_error is emitted here.
            CallStatus.connecting = "Could not connect the call"
            return
        } catch (e: IllegalStateException) {
            fail("token", e)
            CallStatus.connecting = "Could not connect the call"
            return
        }
        // A null reply is reported with its own reason and ends preparation, leaving ready false.
        if (reply == null) {
            Probe.emit("p2_error", push, mapOf("step" to "token", "reason" to "the server's reply had no token or url"))
            CallStatus.connecting = "Could not connect the call"
            return
        }
        // fetch_ms spans all attempts, because fetchStart was taken before the first one.
        Probe.emit("p2_token", push, mapOf("fetch_ms" to (Probe.clock.elapsedMs() - fetchStart), "url" to reply.url))
        try {
            val createStart = Probe.clock.elapsedMs()
            // room creation runs to completion; a room built after stop() is released below
            val newRoom = withContext(NonCancellable + Dispatchers.Default) {
                LiveKit.create(
                    context.applicationContext,
                    overrides = LiveKitOverrides(
                        audioOptions = AudioOptions(
                            audioHandler = NoAudioHandler(),
                            javaAudioDeviceModuleCustomizer = { builder ->
                                micCaptureTelemetry.install(builder)
                                builder.setAudioRecordErrorCallback(object : JavaAudioDeviceModule.AudioRecordErrorCallback {
                                    // Record errors also go to micCaptureTelemetry; the playout
                                    // errors below only become p2_error events.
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
                                        audioDeviceError("playout_init", null, errorMessage)
                                    }

                                    override fun onWebRtcAudioTrackStartError(
                                        errorCode: JavaAudioDeviceModule.AudioTrackStartErrorCode?,
                                        errorMessage: String?,
                                    ) {
                                        audioDeviceError("playout_start", errorCode?.name, errorMessage)
                                    }

                                    override fun onWebRtcAudioTrackError(errorMessage: String?) {
                                        audioDeviceError("playout", null, errorMessage)
                                    }
                                })
                            },
                            disableCommunicationModeWorkaround = true,
                            audioProcessorOptions = AudioProcessorOptions(
                                capturePostProcessor = microphoneCaptureGate,
                                capturePostBypass = false,
                            ),
                        ),
                    ),
                )
            }
            // Creation cannot be cancelled, so a stop() during it is seen here and the unused room
            // released instead of kept.
            if (stopped) {
                newRoom.release()
                return
            }
            room = newRoom
            // The microphone gets the current pause state before it is stored where other methods
            // can reach it.
            val newMicrophone = LiveKitMicrophone(newRoom.localParticipant, microphoneCaptureGate, true)
            newMicrophone.setPaused(muted, held)
            microphone = newMicrophone
            Probe.emit(
                "p2_room_event", push,
                mapOf("what" to "created", "create_ms" to (Probe.clock.elapsedMs() - createStart)),
            )
            // UNDISPATCHED runs the launch in place up to its first suspension, so the collector
            // is subscribed before connect() below and early events reach onRoomEvent.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                newRoom.events.collect { onRoomEvent(it) }
            }
            // ready is set only after connect() returns, so a connect failure leaves it false and
            // answered() publishes nothing.
            newRoom.connect(reply.url, reply.token)
            ready = true
            CallStatus.connecting = null
            Probe.emit("p2_room_connected", push, mapOf("remote_participants" to newRoom.remoteParticipants.size))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure in creation or connect is reported as step "room"; a room already
            // assigned stays for stop() to release.
            fail("room", e)
            CallStatus.connecting = "Could not connect the call"
        }
    }

    // AudioRecord failures: counted by the capture telemetry and reported as p2_error.
    internal fun recordError(what: String, code: String?, message: String?) {
        micCaptureTelemetry.error(what, code)
        audioDeviceError(what, code, message)
    }

    // Audio device failures become one p2_error event each.
    internal fun audioDeviceError(what: String, code: String?, message: String?) {
        // The reason joins code and message and trims the result, e.g. code null with message
        // "busy" gives "busy".
        Probe.emit(
            "p2_error", push,
            mapOf("step" to "audio_device_$what", "reason" to "${code.orEmpty()} ${message.orEmpty()}".trim()),
        )
    }

    // Publishes the microphone once a room exists and RECORD_AUDIO is granted, and keeps
    // it published while the room is connected.
    internal suspend fun publishMicrophone() {
        // Without a room there is nothing to publish, and this case emits no event.
        if (room == null) return
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Probe.emit("p2_error", push, mapOf("step" to "permission", "reason" to "RECORD_AUDIO not granted: no microphone published"))
            return
        }
        try {
            // microphone is set right after room in doPrepare, so a null here also ends quietly.
            val microphone = microphone ?: return
            microphone.setPaused(muted, held)
            val track = microphone.publish()
            // Restoring is allowed only while the room is connected and not reconnecting; restore
            // failures surface as step "mic_restore".
            microphone.keepPublished(
                scope,
                { !roomReconnecting && room?.state == Room.State.CONNECTED },
                { fail("mic_restore", it) },
            )
            // Identity check: a different track after a republish gets the sink, the same track
            // never gets it twice.
            if (track !== microphoneSinkTrack) {
                track.addSink(localSink)
                microphoneSinkTrack = track
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail("publish", e)
        }
    }

    // Tracks the microphone across reconnects and reports the room events of interest;
    // anything not listed is dropped.
    internal fun onRoomEvent(ev: RoomEvent) {
        // The local microphone's publication is handled here and returns early, so it is never
        // logged as a room event.
        if (ev is RoomEvent.TrackPublished &&
            ev.participant === room?.localParticipant &&
            ev.publication.source == Track.Source.MICROPHONE
        ) {
            microphone?.publicationChanged()
            return
        }
        // Disconnected is treated like Reconnecting for the microphone, and both still reach the
        // logging below.
        if (ev is RoomEvent.Reconnecting || ev is RoomEvent.Disconnected) {
            microphone?.reconnecting()
            roomReconnecting = true
        } else if (ev is RoomEvent.Reconnected) {
            microphone?.reconnected()
            roomReconnecting = false
        } else if (ev is RoomEvent.Connected) {
            // Connected clears the flag without notifying the microphone.
            roomReconnecting = false
        }
        when (ev) {
            is RoomEvent.TrackSubscribed -> {
                val track = ev.track
                // Only audio tracks get the sink and are remembered; other subscriptions are not
                // logged.
                if (track is RemoteAudioTrack) {
                    track.addSink(remoteSink)
                    remoteTracks.add(track)
                    // A track subscribed during hold starts silent, matching what setHeld does to
                    // existing tracks.
                    if (held) track.setVolume(0.0)
                    Probe.emit("p2_room_event", push, mapOf("what" to "track_subscribed", "who" to ev.participant.identity?.value))
                }
            }
            is RoomEvent.DataReceived -> hearing?.onData(ev.topic, ev.data)
            is RoomEvent.Disconnected -> Probe.emit("p2_room_event", push, mapOf("what" to "disconnected", "reason" to ev.reason.name))
            is RoomEvent.Reconnecting -> Probe.emit("p2_room_event", push, mapOf("what" to "reconnecting"))
            is RoomEvent.Reconnected -> Probe.emit("p2_room_event", push, mapOf("what" to "reconnected"))
            is RoomEvent.ParticipantConnected,
            is RoomEvent.ParticipantDisconnected,
            is RoomEvent.TrackSubscriptionFailed -> Probe.emit("p2_room_event", push, mapOf("what" to ev.javaClass.simpleName))
            else -> Unit
        }
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
        // the recording pauses its microphone side while muted or held
        recording?.setMicPaused(muted || held)
        // The microphone gets both flags, so its pause state follows mute and hold together.
        applyMic()
    }

    // Silences local playout of the far side's audio without touching the connection;
    // volume zero lets unhold restore it at once.
    fun setHeld(held: Boolean) {
        this.held = held
        recording?.setMicPaused(muted || held)
        // Every remembered track is set to 0.0 on hold and 1.0 on unhold.
        remoteTracks.forEach { it.setVolume(if (held) 0.0 else 1.0) }
        applyMic()
    }

    /**
     * Does nothing before doPrepare has built the microphone; the stored flags are applied at that
     * point.
     */
    private fun applyMic() {
        microphone?.setPaused(muted, held)
    }

    /**
     * Forwards the choice to the hearing session when one exists.
     */
    fun setSpeakerChosen(chosen: Boolean) {
        this.speakerChosen = chosen
        hearing?.setSpeakerChosen(chosen)
    }

    /**
     * Ignored when no hearing session exists.
     */
    fun hearingNote(name: String, detail: Map<String, String> = emptyMap()) {
        hearing?.note(name, detail)
    }

    @Volatile private var speakerChosen = false

    fun stop() {
        // doPrepare checks this to release a room that was built after the stop
        stopped = true
        CallStatus.connecting = null
        // Cancelling ends every coroutine launched on this scope, including the event collector
        // and a pending answered() publish.
        scope.cancel()
        // Partial traces are flushed so levels gathered since the last full trace are still
        // emitted.
        flushTrace(remoteTrace)
        flushTrace(localTrace)
        hearing?.let {
            Probe.log.line("h1 stopping ${push.callId}: ${it.summary()}")
            // drop the debug reference to this session
            if (H1Debug.session === it) H1Debug.session = null
            it.stop()
        }
        hearing = null
        // Errors from disconnect or release are logged, not thrown, so the recording below is
        // still finished.
        room?.let {
            try {
                it.disconnect()
                it.release()
            } catch (e: Exception) {
                Probe.log.line("p2 stop: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        room = null
        recording?.let {
            Probe.log.line("p3 stopping ${push.callId}: ${it.status()}")
            // The finishing step writes its lines to the probe log.
            CallRecording.finishAsync(it) { line -> Probe.log.line(line) }
        }
        recording = null
    }

    private fun flushTrace(trace: LevelTrace) {
        // A null from takeEvent emits nothing.
        trace.takeEvent()?.let { Probe.emit("p2_levels", push, it) }
    }

    /**
     * Entries in more are added to the base map and replace any same key, e.g. the token retry
     * adds "try" and "tries".
     */
    private fun fail(step: String, e: Exception, more: Map<String, Any> = emptyMap()) {
        Probe.emit(
            "p2_error", push,
            mapOf("step" to step, "reason" to "${e.javaClass.simpleName}: ${e.message}") + more,
        )
    }

    internal fun fetchToken(): TokenReply = error("Probe media tickets are debug-only")
}
