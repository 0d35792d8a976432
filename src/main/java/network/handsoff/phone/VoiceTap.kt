package network.handsoff.phone

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Turns 16-bit PCM buffers into [PcmChunk]s for the recorder. A buffer that
 * can't be used marks the recorder failed instead.
 */
class VoiceTap(
    private val clock: ChunkClock,
    private val recorder: QueuedRecorder,
) {
    fun onData(
        data: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        channels: Int,
        frames: Int,
        arrivalElapsedNanos: Long,
    ) {
        val chunk = chunkOf(data, bitsPerSample, sampleRate, channels, frames, arrivalElapsedNanos)
        if (chunk == null) recorder.markFailed() else recorder.push(chunk)
    }

    private fun chunkOf(
        data: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        channels: Int,
        frames: Int,
        arrivalElapsedNanos: Long,
    ): PcmChunk? {
        // Only 16-bit PCM with a valid format is accepted; the samples are
        // read little-endian.
        if (bitsPerSample != 16 || channels < 1 || sampleRate <= 0 || frames <= 0) return null
        val buffer = data.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        // Never read past the buffer, and keep only whole frames.
        val sampleValues = minOf(frames * channels, buffer.remaining() / 2)
        // Fewer samples than one frame can't form a chunk, and the recorder is marked failed.
        if (sampleValues < channels) return null
        // With 2 channels and 5 samples, the odd sample is dropped, leaving 4 samples, or 2
        // frames.
        val completeFrames = sampleValues - sampleValues % channels
        val samples = ShortArray(completeFrames)
        // Samples are read from the duplicate, so the caller's buffer position is left unchanged.
        buffer.asShortBuffer().get(samples)
        return PcmChunk(
            t = clock.start(arrivalElapsedNanos, completeFrames / channels, sampleRate),
            sampleRate = sampleRate,
            channels = channels,
            samples = samples,
        )
    }
}
