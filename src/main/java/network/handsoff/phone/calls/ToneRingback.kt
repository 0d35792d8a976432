package network.handsoff.phone.calls

import android.media.AudioManager
import android.media.ToneGenerator
import network.handsoff.phone.Probe

// Plays the ringback tone on the voice-call stream.
class ToneRingback : Ringback {
    // null while not playing, or when the tone generator could not be created.
    private var tone: ToneGenerator? = null

    @Synchronized override fun start() {
        if (tone != null) return
        Probe.log.line("ringback start")
        tone = try {
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, VOLUME).apply { startTone(ToneGenerator.TONE_SUP_RINGTONE) }
        } catch (e: RuntimeException) {
            null
        }
    }

    @Synchronized override fun stop() {
        if (tone != null) Probe.log.line("ringback stop")
        tone?.apply { stopTone(); release() }
        tone = null
    }

    private companion object {
        const val VOLUME = 70
    }
}
