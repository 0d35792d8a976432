/*
 * Defines a sealed set of immutable value types, so a `when` over RoomSignal can be checked for
 * exhaustiveness; most cases carry a track sid, and the peer join and leave cases carry a session
 * string.
 */
package network.handsoff.phone.calls

/**
 * Events the room raises (joins/leaves, track publish/mute,
 * connection state).
 */
internal sealed interface RoomSignal {
    data class MicrophonePublished(val sid: String, val muted: Boolean) : RoomSignal

    data class MicrophoneUnpublished(val sid: String, val muted: Boolean) : RoomSignal

    data class PeerJoined(val session: String) : RoomSignal

    data class PeerLeft(val session: String) : RoomSignal

    data class PeerAudioMuted(val sid: String, val muted: Boolean) : RoomSignal

    data class PeerAudioPublished(val sid: String, val muted: Boolean) : RoomSignal

    data class PeerAudioUnpublished(val sid: String, val muted: Boolean) : RoomSignal

    data class PeerAudioSubscribed(val sid: String) : RoomSignal

    data class PeerAudioUnsubscribed(val sid: String) : RoomSignal
    data class PeerAudioSubscribeFailed(val sid: String) : RoomSignal

    /**
     * The stream state is a plain string, so callers must match its exact text.
     */
    data class PeerAudioStream(val sid: String, val state: String) : RoomSignal

    /**
     * Reconnecting and Reconnected carry no data, so each is one shared instance.
     */
    object Reconnecting : RoomSignal

    object Reconnected : RoomSignal

    data class Disconnected(val reason: String) : RoomSignal
}
