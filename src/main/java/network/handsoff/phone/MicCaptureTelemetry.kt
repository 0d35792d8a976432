package network.handsoff.phone

import livekit.org.webrtc.audio.JavaAudioDeviceModule

/**
 * What the audio device module said about this call's capture: whether recording runs and the
 * last error. Every change is passed to [MicDiagnosticControl].
 */
class MicCaptureTelemetry {
    @Volatile var recording = false
        private set
    @Volatile var starts = 0
        private set
    @Volatile var lastError: String? = null
        private set

    fun install(builder: JavaAudioDeviceModule.Builder) {
        builder.setAudioRecordStateCallback(object : JavaAudioDeviceModule.AudioRecordStateCallback {
            override fun onWebRtcAudioRecordStart() {
                recording = true
                starts++
                MicDiagnosticControl.changed()
            }

            override fun onWebRtcAudioRecordStop() {
                recording = false
                MicDiagnosticControl.changed()
            }
        })
    }

    fun error(what: String, code: String?) {
        lastError = listOfNotNull(what, code).joinToString(" ")
        MicDiagnosticControl.changed()
    }
}
