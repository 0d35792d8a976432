/*
 * Hooks the WebRTC audio device module's recording callbacks so that any capture start, stop or
 * error makes MicDiagnosticControl look again.
 */
package network.handsoff.phone

import livekit.org.webrtc.audio.JavaAudioDeviceModule

/** Passes every capture start, stop and error of the audio device module on to [MicDiagnosticControl]. */
class MicCaptureTelemetry {
    /**
     * This must run on the builder before it creates the module, or the callback is never set.
     */
    fun install(builder: JavaAudioDeviceModule.Builder) {
        builder.setAudioRecordStateCallback(object : JavaAudioDeviceModule.AudioRecordStateCallback {
            override fun onWebRtcAudioRecordStart() = MicDiagnosticControl.changed()

            override fun onWebRtcAudioRecordStop() = MicDiagnosticControl.changed()
        })
    }

    /**
     * An error is handled like a start or a stop: MicDiagnosticControl is told that capture
     * changed.
     */
    fun error(what: String, code: String?) = MicDiagnosticControl.changed()
}
