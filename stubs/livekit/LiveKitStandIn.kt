// Stand-in for a LiveKit room (its server and native WebRTC), for tests: Robolectric shadows of the SDK members the app calls.
package stubs.livekit

import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioProcessorInterface
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.DefaultsManager
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishOptions
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import livekit.LivekitModels
import livekit.org.webrtc.AudioTrackSink
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsReport
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/**
 * [LiveKit.create] hands out a room that lives in this process: this phone's microphone goes through the
 * capture post-processor the app installs and is "sent" only while its publication is live, one far
 * participant can join with a microphone track whose PCM reaches the sinks the app adds, data messages
 * and attributes pass both ways, and the room events the app handles are emitted. A test runs with
 * `@Config(shadows = [ShadowLiveKit::class, ShadowRoom::class, ... every Shadow class below], instrumentedPackages = ["io.livekit.android"])`.
 */
object LiveKitStandIn {
    /** Rooms handed out, newest last. */
    val rooms = CopyOnWriteArrayList<ShadowRoom>()
    val last: ShadowRoom get() = rooms.last()
}

@Implements(LiveKit::class)
class ShadowLiveKit {
    @Implementation
    fun create(appContext: Context, options: RoomOptions?, overrides: LiveKitOverrides?): Room {
        val room = Shadow.newInstanceOf(Room::class.java)
        Shadow.extract<ShadowRoom>(room).setUp(room, overrides?.audioOptions?.audioProcessorOptions?.capturePostProcessor)
        return room
    }
}

@Implements(Room::class)
class ShadowRoom {
    lateinit var room: Room
    private lateinit var local: LocalParticipant
    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    private var processor: AudioProcessorInterface? = null
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 1024)
    private val listenable = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> get() = flow
    }
    @Volatile var roomState = Room.State.DISCONNECTED
        private set

    /** What this phone's microphone sent into the room, one 10 ms buffer each. */
    val sent = CopyOnWriteArrayList<ShortArray>()

    /** Data messages this phone published: topic and bytes. */
    val dataSent = CopyOnWriteArrayList<Pair<String?, ByteArray>>()

    fun setUp(room: Room, processor: AudioProcessorInterface?) {
        this.room = room
        this.processor = processor
        local = Shadow.newInstanceOf(LocalParticipant::class.java)
        // The SDK's default publish and capture options are read straight from this field.
        ReflectionHelpers.setField(local, "defaultsManager", DefaultsManager())
        shadow<ShadowParticipant>(local).let { it.room = this; it.ident = "me"; it.sidValue = "PA_me" }
        LiveKitStandIn.rooms += this
    }

    fun emit(event: RoomEvent) { check(flow.tryEmit(event)) }

    @Implementation fun getEvents(): EventListenable<RoomEvent> = listenable
    @Implementation fun getState(): Room.State = roomState
    @Implementation fun getLocalParticipant(): LocalParticipant = local
    @Implementation fun getRemoteParticipants(): Map<Participant.Identity, RemoteParticipant> = synchronized(remotes) { remotes.toMap() }

    /**
     * Never reaches a server: url, token and options are ignored, the state turns CONNECTED at
     * once and Connected is emitted before returning, where the SDK's connect waits on the
     * server's join.
     */
    @Implementation
    fun connect(url: String, token: String, options: ConnectOptions?, cont: Continuation<*>): Any {
        processor?.initializeAudioProcessing(RATE, 1)
        roomState = Room.State.CONNECTED
        emit(RoomEvent.Connected(room))
        return Unit
    }

    @Implementation
    fun disconnect() {
        roomState = Room.State.DISCONNECTED
        emit(RoomEvent.Disconnected(room, null, DisconnectReason.CLIENT_INITIATED))
    }

    /**
     * Does nothing, while the SDK's release frees the room's connection and media.
     */
    @Implementation fun release() = Unit

    /** The far phone joins with [attributes] and a subscribed microphone track. */
    fun farJoins(identity: String, attributes: Map<String, String>): RemoteParticipant {
        val far = Shadow.newInstanceOf(RemoteParticipant::class.java)
        shadow<ShadowParticipant>(far).let { it.room = this; it.ident = identity; it.sidValue = "PA_$identity"; it.attrs = attributes }
        val track = newTrack(RemoteAudioTrack::class.java, "TR_$identity")
        val publication = publication(TrackPublication::class.java, track)
        shadow<ShadowParticipant>(far).publications[shadow<ShadowTrackPublication>(publication).trackSid] = publication
        synchronized(remotes) { remotes[Participant.Identity(identity)] = far }
        emit(RoomEvent.ParticipantConnected(room, far))
        emit(RoomEvent.TrackPublished(room, publication, far))
        emit(RoomEvent.TrackSubscribed(room, track, publication, far))
        return far
    }

    fun farLeaves(far: RemoteParticipant) {
        synchronized(remotes) { remotes.values.remove(far) }
        emit(RoomEvent.ParticipantDisconnected(room, far))
    }

    /** The far phone's attributes change, as its own updateAttributes would make them. */
    fun farSets(far: RemoteParticipant, attributes: Map<String, String>) {
        val s = shadow<ShadowParticipant>(far)
        val old = s.attrs
        s.attrs = old + attributes
        emit(RoomEvent.ParticipantAttributesChanged(room, far, attributes, old))
    }

    fun farSends(far: RemoteParticipant, topic: String, data: ByteArray) =
        emit(RoomEvent.DataReceived(room, data, far, topic, LivekitModels.Encryption.Type.NONE))

    /** 10 ms of the far phone's voice (480 samples at 48 kHz), decoded into every sink of its track. */
    fun farSays(far: RemoteParticipant, samples: ShortArray) {
        val track = shadow<ShadowParticipant>(far).publications.values.first().track!!
        val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.nativeOrder())
        samples.forEachIndexed { i, s -> pcm.putShort(i * 2, s) }
        shadow<ShadowTrack>(track).let { it.packets++; it.samples += samples.size }
        shadow<ShadowTrack>(track).sinks.forEach { it.onData(pcm.duplicate(), 16, RATE, 1, samples.size, System.currentTimeMillis()) }
    }

    /**
     * 10 ms of this phone's microphone (480 samples): through the capture post-processor as WebRTC hands it
     * (float on the int16 scale, three bands), to the local track's sinks, and sent while published and live.
     */
    fun speak(samples: ShortArray) {
        val buffer = ByteBuffer.allocate(samples.size * 4).order(ByteOrder.nativeOrder())
        samples.forEachIndexed { i, s -> buffer.putFloat(i * 4, s.toFloat()) }
        processor?.processAudio(3, samples.size, buffer)
        val out = ShortArray(samples.size) { buffer.getFloat(it * 4).toInt().toShort() }
        val publication = shadow<ShadowParticipant>(local).publications.values.firstOrNull() ?: return
        val track = publication.track ?: return
        val pcm = ByteBuffer.allocate(out.size * 2).order(ByteOrder.nativeOrder())
        out.forEachIndexed { i, s -> pcm.putShort(i * 2, s) }
        shadow<ShadowTrack>(track).sinks.forEach { it.onData(pcm.duplicate(), 16, RATE, 1, out.size, System.currentTimeMillis()) }
        if (shadow<ShadowTrack>(track).enabledFlag && !shadow<ShadowTrackPublication>(publication).muteFlag) sent += out
    }

    /** This phone's attributes as the far phone sees them. */
    val localAttributes: Map<String, String> get() = shadow<ShadowParticipant>(local).attrs

    companion object {
        const val RATE = 48_000
    }
}

@Implements(Participant::class)
open class ShadowParticipant {
    @RealObject lateinit var real: Participant
    lateinit var room: ShadowRoom
    var ident: String? = null
    var sidValue = ""
    @Volatile var attrs: Map<String, String> = emptyMap()
    val publications = LinkedHashMap<String, TrackPublication>()

    @Implementation(methodName = "getIdentity-4WamZwg") fun identityValue(): String? = ident
    @Implementation(methodName = "getSid-Iza8KQI") fun sidValue(): String = sidValue
    @Implementation fun getAttributes(): Map<String, String> = attrs
    @Implementation fun getTrackPublications(): Map<String, TrackPublication> = synchronized(publications) { publications.toMap() }
}

@Implements(RemoteParticipant::class)
class ShadowRemoteParticipant : ShadowParticipant()

@Implements(LocalParticipant::class)
class ShadowLocalParticipant : ShadowParticipant() {

    /**
     * Name and capture options are ignored; no microphone is opened, and audio only arrives
     * through ShadowRoom.speak.
     */
    @Implementation
    fun createAudioTrack(name: String?, options: LocalAudioTrackOptions?): LocalAudioTrack =
        newTrack(LocalAudioTrack::class.java, "TR_mic${publications.size}")

    /**
     * Options and listener are ignored and nothing is negotiated with a server: the publication is
     * listed and TrackPublished emitted at once.
     */
    @Implementation
    fun publishAudioTrack(track: LocalAudioTrack, options: AudioTrackPublishOptions?, listener: LocalParticipant.PublishListener?, cont: Continuation<*>): Any {
        val publication = publication(LocalTrackPublication::class.java, track)
        synchronized(publications) { publications[shadow<ShadowTrackPublication>(publication).trackSid] = publication }
        room.emit(RoomEvent.TrackPublished(room.room, publication, real))
        return true
    }

    /**
     * stopOnUnpublish is ignored, so the track is never stopped here as the SDK does when it is
     * true.
     */
    @Implementation
    fun unpublishTrack(track: Track, stopOnUnpublish: Boolean) {
        val publication = synchronized(publications) {
            publications.values.firstOrNull { it.track === track }?.also { publications.values.remove(it) }
        } ?: return
        room.emit(RoomEvent.TrackUnpublished(room.room, publication, real))
    }

    /**
     * Takes effect and is announced at once, with no server round trip as the SDK makes.
     */
    @Implementation
    fun updateAttributes(attributes: Map<String, String>) {
        val old = attrs
        attrs = attributes
        room.emit(RoomEvent.ParticipantAttributesChanged(room.room, real, attributes.filter { old[it.key] != it.value }, old))
    }

    /**
     * Nothing is sent: reliability and the destination identities are ignored and the bytes are
     * only recorded in dataSent, then success is returned.
     */
    @Implementation(methodName = "publishData-yxL6bBk")
    fun publishData(data: ByteArray, reliability: DataPublishReliability?, topic: String?, identities: List<*>?, cont: Continuation<*>): Any {
        room.dataSent += topic to data
        return Result.success(Unit)
    }
}

@Implements(TrackPublication::class)
open class ShadowTrackPublication {
    var published: Track? = null
    var trackSid = ""
    @Volatile var muteFlag = false

    @Implementation fun getTrack(): Track? = published
    @Implementation fun getSid(): String = trackSid
    /**
     * Kind and source are fixed to an audio microphone for every publication.
     */
    @Implementation fun getKind(): Track.Kind = Track.Kind.AUDIO
    @Implementation fun getSource(): Track.Source = Track.Source.MICROPHONE
    @Implementation open fun getMuted(): Boolean = muteFlag
}

@Implements(LocalTrackPublication::class)
class ShadowLocalTrackPublication : ShadowTrackPublication() {
    @Implementation override fun getMuted(): Boolean = muteFlag

    /** A local publication's mute also disables its track, as the SDK's does. */
    @Implementation
    fun setMuted(muted: Boolean) {
        muteFlag = muted
        published?.let { shadow<ShadowTrack>(it).enabledFlag = !muted }
    }
}

@Implements(Track::class)
open class ShadowTrack {
    var trackSid = ""
    @Volatile var enabledFlag = true
    val sinks = CopyOnWriteArrayList<AudioTrackSink>()
    @Volatile var packets = 0L
    @Volatile var samples = 0L

    @Implementation fun getSid(): String = trackSid
    @Implementation fun getEnabled(): Boolean = enabledFlag
    @Implementation fun setEnabled(enabled: Boolean) { enabledFlag = enabled }

    /** Receive statistics: one packet per 10 ms buffer delivered, none concealed. */
    @Implementation
    fun getRTCStats(cont: Continuation<*>): Any = RTCStatsReport(0L, mapOf(
        "in" to RTCStats(0L, "inbound-rtp", "in", mapOf<String, Any>(
            "packetsReceived" to packets, "concealedSamples" to 0L, "totalSamplesReceived" to samples)),
    ))
}

@Implements(AudioTrack::class)
open class ShadowAudioTrack : ShadowTrack()

@Implements(RemoteAudioTrack::class)
class ShadowRemoteAudioTrack : ShadowAudioTrack() {
    @Implementation fun addSink(sink: AudioTrackSink) { sinks += sink }
    /**
     * The volume is ignored; the SDK's remote track sets its playback level.
     */
    @Implementation fun setVolume(volume: Double) = Unit
}

@Implements(LocalAudioTrack::class)
class ShadowLocalAudioTrack : ShadowAudioTrack() {
    @Implementation fun addSink(sink: AudioTrackSink) { sinks += sink }
    /**
     * The callback is dropped, so it never sees a microphone buffer as it would with the SDK.
     */
    @Implementation fun setAudioBufferCallback(callback: io.livekit.android.audio.AudioBufferCallback?) = Unit
}

private inline fun <reified S> shadow(real: Any): S = Shadow.extract(real)

private fun <T : Track> newTrack(type: Class<T>, sid: String): T =
    Shadow.newInstanceOf(type).also { shadow<ShadowTrack>(it).trackSid = sid }

private fun <P : TrackPublication> publication(type: Class<P>, track: Track): P =
    Shadow.newInstanceOf(type).also {
        shadow<ShadowTrackPublication>(it).let { s -> s.published = track; s.trackSid = "TP_" + shadow<ShadowTrack>(track).trackSid }
    }
