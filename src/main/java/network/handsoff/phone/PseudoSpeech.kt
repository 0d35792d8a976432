package network.handsoff.phone

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import kotlin.math.min

/**
 * A seeded generator of SPEECH-LIKE audio.
 *
 * This is a rough RHYTHMIC SURROGATE: short syllable bursts (~120-300 ms
 * of a 120-220 Hz fundamental plus a few harmonics, under a raised-sine
 * syllable envelope), separated by near-silent noise gaps, 3-6 of which
 * form one utterance separated by ~0.8-2 s pauses. Nothing here is a
 * model of real speech (no formants, no intonation, no prosody), only a
 * reliable rhythmic stand-in.
 *
 * Pure on purpose (no android.* dependency).
 */
class PseudoSpeech(seed: Long) {
    private val rng = Random(seed)
    private var phase = 0.0
    private var f0 = 150.0
    private var gapLeft = 0
    private var burstLeft = 0
    private var burstLen = 1
    private var syllablesLeft = 0
    private var rate = 48000

    private fun next() {
        if (burstLeft <= 0 && gapLeft <= 0) {
            if (syllablesLeft == 0) {
                // An utterance: 3-6 syllables, then a longer inter-
                // utterance pause before the next one starts.
                syllablesLeft = 3 + rng.nextInt(4)
                // At 48000 Hz this pause spans 38400 to 96000 frames (0.8-2.0 s).
                gapLeft = (rate * (0.8 + rng.nextDouble() * 1.2)).toInt()
            } else {
                syllablesLeft--
                burstLen = (rate * (0.12 + rng.nextDouble() * 0.18)).toInt()
                burstLeft = burstLen
                f0 = 120.0 + rng.nextDouble() * 100.0
                gapLeft = (rate * (0.08 + rng.nextDouble() * 0.32)).toInt()
            }
        }
    }

    /**
     * Write up to [bytes] of PCM16 into [buffer] starting at its current
     * position (little-endian, [channels] interleaved), advancing no
     * state the caller can see (position is untouched — this fills
     * absolute indices, then the caller advances/sends as it pleases,
     * exactly like a plain ByteArray fill). [bytes] is rounded DOWN to
     * whole sample frames; the remainder of the frame is never touched.
     */
    fun fill(buffer: ByteBuffer, bytes: Int, channels: Int, sampleRate: Int) {
        rate = sampleRate
        // A duplicate shares content but has its own position and order, so the caller's buffer
        // keeps its byte order and position.
        val b = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        val frameBytes = 2 * channels
        // Only whole frames that fit both the request and the buffer are written; a channels value
        // of zero divides by zero here.
        val frames = min(bytes, b.remaining()) / frameBytes
        val start = b.position()
        for (i in 0 until frames) {
            var sample: Double
            next()
            if (burstLeft > 0) {
                // Progress runs from 0 toward 1 across the burst, so the sine envelope rises from
                // 0 to a peak of 1 at mid-syllable and falls back.
                val prog = (burstLen - burstLeft).toDouble() / burstLen
                val env = Math.sin(Math.PI * prog)
                var h = 0.0
                for (k in 1..6) h += Math.sin(phase * k) / k
                phase += 2.0 * Math.PI * f0 / rate
                // Wrapping by 1000 full turns keeps phase bounded without a jump, since every
                // harmonic k*phase shifts by a whole multiple of 2*PI.
                if (phase > 2.0 * Math.PI * 1000.0) phase -= 2.0 * Math.PI * 1000.0
                // The harmonics sum to under 2.45, so with envelope at most 1 this stays near 0.39
                // of full scale and never clips.
                sample = h * env * 0.16
                burstLeft--
            } else {
                gapLeft--
                sample = (rng.nextDouble() * 2.0 - 1.0) * 0.0022
            }
            val v = (sample * 32767.0).toInt().coerceIn(-32768, 32767).toShort()
            for (c in 0 until channels) {
                // Absolute puts write the same value to every channel of the frame and never move
                // the position.
                b.putShort(start + (i * channels + c) * 2, v)
            }
        }
    }
}
