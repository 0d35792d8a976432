// Stand-in for the one WebRTC type LiveKit 2.26 needs that the served android-prefixed 125 lacks (it ships in 144).
package livekit.org.webrtc.audio;

import java.nio.ByteBuffer;

/** What LiveKit's AudioBufferCallbackDispatcher implements: a hook on each captured microphone buffer. */
public interface JavaAudioDeviceModule$AudioBufferCallback {
    long onBuffer(ByteBuffer buffer, int audioFormat, int channelCount, int sampleRate, int bytesRead, long captureTimeNs);
}
