package network.handsoff.phone.calls

import java.security.MessageDigest

/**
 * Turns a [RoomSignal] into a flight-recorder row: the event name and the
 * fields it carries.
 *
 * Tracks are named by their sid, never by a source, and a peer's session id
 * is only ever written hashed.
 */
internal object RoomTrace {

    /**
     * The when has no else branch, so a new RoomSignal subtype fails to compile until it is given
     * a row here.
     */
    fun row(s: RoomSignal): Pair<String, Map<String, String>> = when (s) {
        // Connection-level signals carry no fields; the event name alone says what happened.
        RoomSignal.Reconnecting ->
            "media-reconnecting" to emptyMap()

        // Pairs with media-reconnecting, so the gap between the two rows is how long media was
        // down.
        RoomSignal.Reconnected ->
            "media-reconnected" to emptyMap()

        is RoomSignal.Disconnected ->
            "media-disconnected" to mapOf("reason" to s.reason)

        // Our own microphone track.
        is RoomSignal.MicrophonePublished ->
            "microphone-published" to track(s.sid, s.muted)

        is RoomSignal.MicrophoneUnpublished ->
            "microphone-unpublished" to track(s.sid, s.muted)

        // A peer's audio track, by sid only.
        is RoomSignal.PeerAudioPublished ->
            "peer-audio-published" to track(s.sid, s.muted)

        is RoomSignal.PeerAudioUnpublished ->
            "peer-audio-unpublished" to track(s.sid, s.muted)

        is RoomSignal.PeerAudioSubscribed ->
            "peer-audio-subscribed" to mapOf("sid" to s.sid)

        is RoomSignal.PeerAudioUnsubscribed ->
            "peer-audio-unsubscribed" to mapOf("sid" to s.sid)

        // A publication arrived but the subscribe to it failed.
        is RoomSignal.PeerAudioSubscribeFailed ->
            "peer-audio-subscribe-failed" to mapOf("sid" to s.sid)

        // The event name says which way the mute went.
        is RoomSignal.PeerAudioMuted ->
            (if (s.muted) "peer-audio-muted" else "peer-audio-unmuted") to mapOf("sid" to s.sid)

        is RoomSignal.PeerAudioStream ->
            "peer-audio-stream" to mapOf("sid" to s.sid, "state" to s.state)

        // The session id is hashed, so the row tells peers apart without
        // carrying the id itself.
        is RoomSignal.PeerJoined ->
            "peer-joined" to mapOf("session" to hash(s.session))
        is RoomSignal.PeerLeft ->
            "peer-left" to mapOf("session" to hash(s.session))
    }

    /** A track's sid and mute state, in that order. */
    private fun track(sid: String, muted: Boolean): LinkedHashMap<String, String> =
        linkedMapOf("sid" to sid, "muted" to "$muted")

    /**
     * Six bytes of a SHA-256, in lowercase hex. Stable for the same id, so a
     * peer that comes and goes shows up as the same value each time.
     */
    fun hash(id: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(id.toByteArray(Charsets.UTF_8))
            .take(6)
            .joinToString("") { "%02x".format(it) }
}
