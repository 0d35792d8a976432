package network.handsoff.phone.calls

import android.os.SystemClock
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import network.handsoff.phone.MicrophoneBufferCallback

/**
 * The call's microphone in a LiveKit room: a [MicrophonePublisher] over [participant]'s microphone
 * publication, with the capture [gate] on its path, kept published by
 * [maintainMicrophonePublication].
 */
class LiveKitMicrophone(
    private val participant: LocalParticipant,
    gate: MicrophoneCaptureGate,
    answered: Boolean,
) : PausableMicrophone {
    @Volatile private var track: LocalAudioTrack? = null
    private var keeper: Job? = null

    private val publisher = MicrophonePublisher<LocalTrackPublication>(
        elapsedMs = SystemClock::elapsedRealtime,
        disableTracks = { track?.enabled = false },
        createDisabled = {
            if (track == null) {
                track = participant.createAudioTrack().apply {
                    enabled = false
                    setAudioBufferCallback(MicrophoneBufferCallback())
                }
            }
        },
        publishDisabled = { participant.publishAudioTrack(checkNotNull(track)) },
        publications = {
            participant.trackPublications.values.filterIsInstance<LocalTrackPublication>()
                .filter { it.source == Track.Source.MICROPHONE }
        },
        // A local publication's mute also enables or disables its track.
        mutePublication = { publication, muted -> publication.muted = muted },
        unpublish = { publication -> publication.track?.let { participant.unpublishTrack(it) } },
        attributes = { participant.attributes },
        updateAttributes = { participant.updateAttributes(it) },
        captureGate = gate,
        answered = answered,
    )

    override fun setPaused(muted: Boolean, held: Boolean) = publisher.setPaused(muted, held)

    override fun announceHold(held: Boolean, epoch: String) = publisher.announceHold(held, epoch)

    override fun setAnswered(value: Boolean) = publisher.setAnswered(value)

    fun publicationChanged() = publisher.publicationChanged()

    fun reconnecting() = publisher.reconnecting()

    fun reconnected() = publisher.reconnected()

    /** Publishes (or re-enables) the microphone and returns its track. */
    suspend fun publish(): LocalAudioTrack {
        publisher.publish()
        return checkNotNull(track) { "microphone track was not created" }
    }

    /** Starts, once, the loop that restores the publication while [connected]. */
    @Synchronized
    fun keepPublished(scope: CoroutineScope, connected: () -> Boolean, onFailure: (Exception) -> Unit) {
        if (keeper?.isActive == true) return
        keeper = scope.launch {
            maintainMicrophonePublication(connected, { publisher.publish(maintenanceTick = true) }, onFailure)
        }
    }
}
