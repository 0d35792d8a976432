package network.handsoff.phone.calls

import android.os.SystemClock
import io.livekit.android.audio.AudioProcessorInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import network.handsoff.phone.chunkStartSeconds
import network.handsoff.phone.firstKeptSample
import network.handsoff.phone.seams.PcmTap

/**
 * Gate on the microphone capture path.
 *
 * Every buffer is zeroed until the call allows it. Allowed audio is copied to the voice tap, and an
 * optional private tap receives this side's own outgoing audio regardless of the gate.
 */
class MicrophoneCaptureGate(
    private val voice: () -> PcmTap? = { null },
    private val arrivalNanos: ArrivalClock = ArrivalClock { SystemClock.elapsedRealtimeNanos() },
    /** Diagnostic notes: the buffer shapes seen, tap failures and the first peak. */
    private val note: (String) -> Unit = {},
) : AudioProcessorInterface {

    /** What this gate has seen of the capture buffers so far. */
    @Synchronized
    internal fun evidence(): CaptureEvidence = CaptureEvidence(
        runBuffers, firstAt, lastAt, shape != null, unsupportedSeen, tapFailed,
        evidenceFrames, evidenceRate, true,
    )

    /** Buffers in the current unbroken run. */
    private var runBuffers = 0L
    private var firstAt = 0L
    private var lastAt = 0L
    private var evidenceFrames = 0
    private var evidenceRate = 0

    // shape of the current buffers, null while unreadable
    private var shape: Shape? = null
    private var keptFrames = 0L

    /** Private tap for this side's own outgoing audio. */
    private var ownTap: PcmTap? = null
    private var ownZeroMs = 0L
    private var tapFailed = 0L

    /** Whether buffers may go out; false is the safe value. */
    @Volatile
    private var allowed = false
    private var closed = false

    /** Admission point set by [admitFrom]; NaN admits the whole buffer. */
    private var admitCallStartMs = 0L
    private var admitFromSeconds = Double.NaN

    // self-diagnosis
    private var peak = 0
    private var peakNoted = false
    private var unsupportedSeen = 0L
    private var shapeNotes = 0
    private var scratch = ByteBuffer.allocate(0)

    val lettingThrough: Boolean get() = allowed

    /** Whether the current buffers are in a shape the gate can read. */
    val takesProcessedVoice: Boolean
        @Synchronized get() = shape != null

    /**
     * Attaches the private tap for this side's own audio; ignored once closed or while one is attached.
     */
    @Synchronized
    fun keepOwn(tap: PcmTap, zeroMs: Long) {
        if (closed || ownTap != null) return
        ownTap = tap
        ownZeroMs = zeroMs
    }

    /** Detaches the private capture tap. */
    @Synchronized
    fun clearOwn(tap: PcmTap) {
        if (ownTap === tap) ownTap = null
    }

    override fun getName() = "hon-microphone-mute"

    /** A new format breaks the run and forces the next buffer to be judged again. */
    @Synchronized
    override fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int) {
        judgedBands = NOT_JUDGED
        restartRun()
    }

    /** A rate-only reset is a discontinuity too, same as a new one: the run does not span it. */
    @Synchronized
    override fun resetAudioProcessing(newRate: Int) {
        judgedBands = NOT_JUDGED
        restartRun()
    }

    /** Whether buffers may go out. Ignored after [close]. */
    @Synchronized
    fun setAllowed(value: Boolean) {
        if (closed) return
        allowed = value
    }

    /** Sets the call start and the call time from which samples are let through. */
    @Synchronized
    fun admitFrom(callStartElapsedMs: Long, fromSeconds: Double) {
        admitCallStartMs = callStartElapsedMs
        admitFromSeconds = fromSeconds
    }

    /** Arrival time of the buffer; 0 if the clock throws. */
    private fun stamp(): Long = try {
        arrivalNanos.nanos()
    } catch (e: RuntimeException) {
        0L
    }

    /** Call end. After this nothing is admitted and a late buffer can only write silence. */
    @Synchronized
    fun close() {
        closed = true
        allowed = false
    }

    /**
     * Called once per 10 ms capture buffer. [buffer] is the audio; zeroing it is what mutes.
     */
    @Synchronized
    override fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
        if (closed) {
            // A late buffer after close can only carry silence.
            zero(buffer)
            return
        }
        // The shape is re-judged only when one of band count, frame count or byte size differs
        // from the last judged buffer.
        if (numBands != judgedBands || numFrames != judgedFrames || buffer.limit() != judgedBytes) {
            judge(numBands, numFrames, buffer.limit())
        }
        // A throwing clock yields 0, which reads as a backwards step and restarts the run.
        val now = stamp()
        // A clock that ran backwards starts a new run.
        if (runBuffers > 0 && now < lastAt) restartRun()
        lastAt = now
        val s = shape
        if (s == null) {
            // Unknown format: the voice cannot be told apart, so nothing is passed on. Breaking the
            // run leaves a gap instead of a run that spans the unreadable buffers.
            unsupportedSeen++
            restartRun()
            zero(buffer)
            return
        }
        // firstAt marks the first buffer of an unbroken run, so it is set only when the run is
        // empty.
        if (runBuffers == 0L) firstAt = now
        runBuffers++
        evidenceFrames = s.frames
        evidenceRate = s.rate
        // With the own tap attached, the admitted audio skips the voice tap; only the
        // admission-point zeroing still applies.
        ownTap?.let { own ->
            try {
                // Skips the samples that fall before the own tap's zero point, given as ownZeroMs
                // with a 0.01 s threshold.
                val from = firstKeptSample(chunkStartSeconds(now, ownZeroMs, s.frames, s.rate), s.rate, s.frames, 0.01)
                if (from < s.frames) {
                    val mono = s.copy(buffer, scratch(s))
                    // The position is in bytes, and the mono copy holds two bytes per frame.
                    mono.position(from * 2)
                    val kept = mono.slice().order(ByteOrder.LITTLE_ENDIAN)
                    // The own tap gets the audio whether or not the gate is open, and it is handed
                    // over before the allowed check.
                    own.onData(kept, 16, s.rate, 1, s.frames - from, now)
                }
            } catch (e: Throwable) {
                tapFailed++
                restartRun()
                zero(buffer)
                return
            }
            if (!allowed) {
                zero(buffer)
                return
            }
            // NaN admits the whole buffer, so wipe is 0 and nothing is zeroed.
            val wipe = (if (admitFromSeconds.isNaN()) 0.0 else chunkStartSeconds(now, admitCallStartMs, s.frames, s.rate))
                .let { if (admitFromSeconds.isNaN()) 0 else firstKeptSample(it, s.rate, s.frames, admitFromSeconds) }
            // zero the samples before the admission point; the rest goes out
            for (i in 0 until wipe * s.sampleBytes) buffer.put(i, 0)
            return
        }
        if (!allowed) {
            zero(buffer)
            return
        }
        val gateStart = if (admitFromSeconds.isNaN()) {
            0
        } else {
            firstKeptSample(chunkStartSeconds(now, admitCallStartMs, s.frames, s.rate), s.rate, s.frames, admitFromSeconds)
        }
        // The whole buffer lies before the admission point, so it goes out as silence and the
        // voice tap is not called.
        if (gateStart >= s.frames) {
            zero(buffer)
            return
        }
        if (gateStart > 0) {
            for (i in 0 until gateStart * s.sampleBytes) buffer.put(i, 0)
        }
        try {
            val tap = voice()
            // A missing voice tap counts as a failure, so this side stays silent rather than
            // sending unrecorded audio.
            if (tap == null) {
                tapFailed++
                restartRun()
                zero(buffer)
                return
            }
            val mono = s.copy(buffer, scratch(s))
            // stamped with the injected arrival clock
            tap.onData(mono, 16, s.rate, 1, s.frames, now)
            // notePeak reads the int16 copy, so the peak is on a scale of 32768 whatever the
            // source format.
            notePeak(s, mono)
        } catch (e: Throwable) {
            tapFailed++
            note("me.mp4 tap failed ${e.javaClass.simpleName}")
            restartRun()
            zero(buffer)
        }
    }

    /** Overwrites the whole buffer with silence. */
    private fun zero(buffer: ByteBuffer) {
        for (i in 0 until buffer.limit()) buffer.put(i, 0)
    }

    /** Ends the current run. */
    private fun restartRun() {
        runBuffers = 0
    }

    /** One reusable copy, so nothing is allocated every 10 milliseconds. */
    private fun scratch(s: Shape): ByteBuffer {
        // The scratch buffer is reallocated only when the frame count changes, for example 480
        // frames need 960 bytes.
        if (scratch.capacity() != s.frames * 2) {
            scratch = ByteBuffer.allocate(s.frames * 2).order(ByteOrder.LITTLE_ENDIAN)
        }
        scratch.clear()
        return scratch
    }

    /** Notes, once, the peak of the first 2 seconds handed to the voice tap. */
    private fun notePeak(s: Shape, out: ByteBuffer) {
        if (peakNoted) return
        for (i in 0 until s.frames) peak = maxOf(peak, Math.abs(out.getShort(i * 2).toInt()))
        keptFrames += s.frames
        // The rate is in samples per second, so rate * 2 samples is two seconds of audio, for
        // example 96,000 at 48 kHz.
        if (keptFrames >= s.rate * 2L) {
            peakNoted = true
            note("me.mp4 from the processor: first 2 s peak=$peak of ${Short.MAX_VALUE + 1}")
        }
    }

    private var judgedBands = NOT_JUDGED
    private var judgedFrames = 0
    private var judgedBytes = 0
    private var lastBands = NOT_JUDGED
    private var lastFrames = 0
    private var lastBytes = 0

    /**
     * Re-derives the buffer shape when the reported format changes, noting the first few shapes.
     */
    private fun judge(numBands: Int, numFrames: Int, bytes: Int) {
        judgedBands = numBands
        judgedFrames = numFrames
        judgedBytes = bytes
        // Computed before the equality check, so the first note can be told apart from a later
        // shape change.
        val first = lastBands == NOT_JUDGED
        // A format re-announced with the same shape keeps the current shape and writes no note.
        if (numBands == lastBands && numFrames == lastFrames && bytes == lastBytes) return
        lastBands = numBands
        lastFrames = numFrames
        lastBytes = bytes
        shape = Shape.of(numBands, numFrames, bytes)
        // At most six shapes are noted, and the shape itself is still updated after that.
        if (shapeNotes++ >= MAX_SHAPE_NOTES) return
        val verdict = shape?.let { "me.mp4 from the processor: ${it.describe()}" + (if (first) "" else " (shape changed)") }
            ?: ("unreadable shape (numBands=$numBands numFrames=$numFrames " +
                "bytes=$bytes): the voice is zeros and the recorder is not ready")
        note("capture post-processor buffer numBands=$numBands numFrames=$numFrames bytes=$bytes -> $verdict")
    }

    override fun isEnabled() = true

    private companion object {
        const val MAX_SHAPE_NOTES = 6
        const val NOT_JUDGED = -1
    }

    /**
     * What one buffer actually is, judged from its band count, frame count and byte size.
     */
    private class Shape private constructor(val frames: Int, val rate: Int, private val floats: Boolean, private val bands: Int) {
        val sampleBytes get() = if (floats) 4 else 2

        fun describe() = buildString {
            append(if (floats) "float32" else "int16"); append(" mono "); append(rate)
            append(" Hz, "); append(frames); append(" frames")
            // For band-split buffers the first frames floats are read as the merged signal.
            if (bands > 1) { // only the first band is kept
                append(", "); append(bands); append(" bands (the first $frames floats are the merged signal)") }
        }

        /**
         * Copies the first [frames] samples of a (possibly band-stacked) buffer into [out] as mono
         * int16 in [out]'s byte order, with the limit set to the copied bytes. [out] is reused
         * rather than allocated per buffer.
         */
        fun copy(buffer: ByteBuffer, out: ByteBuffer): ByteBuffer {
            // A big-endian source is byte-swapped by hand, because absolute get calls follow the
            // buffer's own order.
            val nativeOrder = buffer.order() == ByteOrder.LITTLE_ENDIAN // true when the source is little-endian
            for (s in 0 until frames) {
                val sample = if (floats) {
                    val raw = buffer.getInt(s * 4)
                    val bits = if (nativeOrder) raw else Integer.reverseBytes(raw)
                    toSample(Float.fromBits(bits))
                } else {
                    val raw = buffer.getShort(s * 2)
                    if (nativeOrder) raw else java.lang.Short.reverseBytes(raw)
                }
                out.putShort(s * 2, sample)
            }
            out.limit(frames * 2)
            return out
        }

        /** Clamps a float sample to the int16 range. */
        private fun toSample(f: Float): Short = when {
            f.isNaN() -> 0 // NaN becomes silence
            // Float samples are already on the int16 scale, so they are clamped rather than
            // scaled.
            f >= Short.MAX_VALUE -> Short.MAX_VALUE
            f <= Short.MIN_VALUE -> Short.MIN_VALUE
            else -> f.roundToInt().toShort()
        }

        companion object {
            /** Null for every band-length we have not met and do not know the split of. */
            fun of(numBands: Int, numFrames: Int, bytes: Int): Shape? {
                // The band count must match the frame count, for example 480 frames need 3 bands,
                // or the buffer is unreadable.
                if (numFrames <= 0 || numBands != bandsFor(numFrames)) return null
                // Each buffer is 10 ms, so 480 frames mean 48,000 Hz.
                val rate = numFrames * 100
                if (rate !in 8_000..96_000) return null
                // float32 buffers take four bytes a frame, int16 two
                return when {
                    // Float buffers with several bands hold exactly frames * 4 bytes, so only the
                    // first band's samples are present.
                    bytes == numFrames * 4 -> Shape(numFrames, rate, true, numBands)
                    // An int16 buffer is accepted only when it has a single band.
                    bytes == numFrames * 2 && numBands == 1 -> Shape(numFrames, rate, false, 1)
                    else -> null
                }
            }

            private fun bandsFor(frames: Int) = when (frames) {
                320 -> 2 // 32 kHz
                480 -> 3 // 48 kHz
                else -> 1
            }
        }
    }
}
