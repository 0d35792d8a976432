package network.handsoff.phone.calls

/** Whether a far recording may start. */
object FarPath {
    /**
     * Why a far recording must not start, or null when it may. A reported
     * [playoutFailure] wins over the track and format checks.
     */
    fun notReady(
        stopped: Boolean,
        joined: Boolean,
        reconnecting: Boolean,
        tapInstalled: Boolean,
        farAudioPublished: Boolean,
        farTrackSubscribed: Boolean,
        farFormatUnreadable: Boolean,
        playoutFailure: String? = null,
    ): String? = when {
        // Checks run in order and the first that applies is the reason given, so a stopped call
        // outranks every other cause.
        stopped -> "the call is over"
        !joined -> "the room is not joined"
        reconnecting -> "the room is reconnecting"
        !tapInstalled -> "the far recorder's tap is not installed"
        // A playout failure is reported verbatim as the reason.
        playoutFailure != null -> playoutFailure
        // Unpublished far audio is not a reason here; only audio published but not subscribed
        // blocks.
        farAudioPublished && !farTrackSubscribed -> "the far audio is published but not subscribed here"
        farFormatUnreadable -> "a far audio buffer arrived in a format the recorder cannot convert"
        else -> null
    }
}
