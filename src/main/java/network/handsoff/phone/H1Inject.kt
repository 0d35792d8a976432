package network.handsoff.phone

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

/**
 * Replaces the captured audio before it reaches the encoder: the real capture, pseudo-speech,
 * silence, or a steady tone, all on the same buffer geometry and clock.
 */
object H1Inject {
    /**
     * Real passes the capture through untouched; the other modes overwrite it in place.
     */
    enum class Mode { Real, Voice, Zeros, Tone }

    /** The capture sample rate; 0 until set. */
    @Volatile var captureRate = 0
    @Volatile var mode = Mode.Real

    /** Pseudo-speech for [Mode.Voice], with a fixed seed. */
    private val speech = PseudoSpeech(seed = 7)

    /** Overwrites the captured buffer according to [mode]; the capture time is returned unchanged. */
    fun onBuffer(
        buffer: ByteBuffer,
        channelCount: Int,
        sampleRate: Int,
        bytesRead: Int,
        captureTimeNs: Long,
    ): Long {
        // Every mode returns the capture time unchanged, so timing stays on the real clock.
        when (mode) {
            Mode.Real -> return captureTimeNs
            Mode.Voice -> speech.fill(buffer, bytesRead, channelCount, sampleRate)
            Mode.Zeros ->
                buffer.duplicate().let { b ->
                    for (i in 0 until minOf(bytesRead, b.remaining())) {
                        // Absolute puts on a duplicate leave the caller's buffer position
                        // untouched.
                        b.put(b.position() + i, 0)
                    }
                }
            Mode.Tone -> fillTone(buffer, bytesRead, channelCount, sampleRate)
        }
        return captureTimeNs
    }

    private const val TONE_HZ = 440.0
    /**
     * 0.1414 × 32767 ≈ 4633 at peak.
     */
    private const val TONE_PEAK = 0.1414 // about -17 dBFS

    /** The phase carries over between buffers so the tone stays continuous. */
    private var tonePhase = 0.0

    private fun fillTone(buffer: ByteBuffer, bytes: Int, channels: Int, sampleRate: Int) {
        val b = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        // For 16-bit samples each frame takes channels × 2 bytes: 1920 bytes in stereo is 480
        // frames.
        val frames = minOf(bytes, b.remaining()) / (channels * 2)
        val start = b.position()
        // At 48 kHz the phase step is 2π·440/48000 ≈ 0.0576 radians per frame.
        val step = 2.0 * Math.PI * TONE_HZ / sampleRate
        for (f in 0 until frames) {
            val v = (sin(tonePhase) * TONE_PEAK * Short.MAX_VALUE).toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            tonePhase += step
            // Wrapping keeps the phase small so sin keeps its precision over a long call.
            if (tonePhase > 2 * Math.PI) tonePhase -= 2 * Math.PI
            // Every channel in a frame gets the same sample.
            for (ch in 0 until channels) b.putShort(start + (f * channels + ch) * 2, v)
        }
    }
}
