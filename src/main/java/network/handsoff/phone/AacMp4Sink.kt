package network.handsoff.phone

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.FragmentedMp4Muxer
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Phone-side sink for the answered-call track: encodes to AAC-LC and writes an
 * audio-only fragmented MP4 via Media3's FragmentedMp4Muxer. Each chunk's start
 * time vs. frames written so far decides gap-silence vs. skip-overlap. CSD rides
 * in the muxer's esds — no manual ADTS.
 */
class AacMp4Sink(
    @Volatile private var file: File,
    private val fragmentMs: Long,
    private val log: (String) -> Unit,
    private val onFirstSound: (Double) -> Unit = {},
) : ChunkSink, Relocatable {

    private companion object { const val AAC_FRAME = 1024L }

    private var codec: MediaCodec? = null
    private var muxer: FragmentedMp4Muxer? = null
    private var track = -1
    private var rate = 0
    private var bitrate = 0
    private var filePos = 0L           // mono frames written
    private var aacFrames = 0L         // AAC packets written (for pts)
    private var preRoll = 0L           // encoder priming, in frames
    private var answerProof = false    // the answer-proof open has been closed
    private var firstReported = false
    private val info = MediaCodec.BufferInfo()

    override fun write(chunk: PcmChunk): WriteResult {
        // A real chunk after the answer-proof close starts the timeline over.
        if (answerProof && !chunk.probe) {
            // After the answer-proof close the codec is null, so the next real chunk reopens it.
            // Resetting the counters and the track makes the new file start at frame 0 with a
            // fresh track.
            answerProof = false; filePos = 0; aacFrames = 0; track = -1
        }
        // Answer-proof probe: the encoder opens with the answer path's priming.
        if (codec == null && chunk.probe && chunk.encoderPreRoll.toLong() == ANSWER_PREROLL)
            preRoll = ANSWER_PREROLL
        if (codec == null && !open(chunk.sampleRate)) return WriteResult.FAILED
        // The rate is fixed at open. A chunk at another rate is refused rather than resampled.
        if (chunk.sampleRate != rate) return WriteResult.NOT_READY   // rate switch mid-file
        try {
            val pcm = mono(chunk)
            val chunkFrames = Math.round(chunk.t * rate)
            var skip = 0
            // A chunk that starts past the written frames gets silence up to its start. A chunk
            // that starts before them drops its overlapping head. For example, at 16000 Hz with t
            // = 0.5, chunkFrames is 8000; if filePos is 8100, the first 100 samples are skipped.
            if (chunkFrames > filePos) fillSilence(chunkFrames - filePos)
            else skip = (filePos - chunkFrames).toInt().coerceAtMost(pcm.size)
            if (!firstReported && !chunk.probe) { firstReported = true; onFirstSound(chunk.t) }
            feed(pcm, skip, priming = false)
            // The answer-proof probe closes the file right after its write.
            if (chunk.probe && chunk.encoderPreRoll.toLong() == ANSWER_PREROLL) {
                close()
                answerProof = true
            }
            return WriteResult.WRITTEN
        } catch (e: Exception) {
            log("sink ${file.name}: ${e.javaClass.simpleName}: ${e.message}")
            return WriteResult.FAILED
        }
    }

    override fun relocate(file: File) { this.file = file }

    override fun close() {
        val c = codec ?: return
        try {
            // A failed drain is logged; the codec and muxer are released either way.
            try { drainUntilEndOfStream(c) } catch (e: Exception) {
                log("sink ${file.name} close: ${e.javaClass.simpleName}: ${e.message}")
            }
        } finally {
            // stop() may throw on a codec in an error state, but release must still run.
            try { c.stop() } catch (_: Exception) {}
            c.release(); codec = null
            // muxer finalizes whatever sample-bearing fragments it has
            try { muxer?.close() } catch (e: Exception) { log("sink ${file.name} muxer close: ${e.message}") }
            muxer = null
        }
    }

    private fun open(sampleRate: Int): Boolean {
        try {
            rate = sampleRate
            bitrate = if (sampleRate >= 32_000) 64_000 else 32_000   // voice-appropriate AAC-LC
            val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
            }
            val c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            c.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            c.start()
            // The requested priming is kept only for the encoder it applies to.
            preRoll = answerPreRoll(c.name, preRoll)
            codec = c
            EncoderInfo.saw(c)
            file.parentFile?.mkdirs()
            muxer = FragmentedMp4Muxer.Builder(FileOutputStream(file).channel)
                .setFragmentDurationMs(fragmentMs)            // prefix up to last fragment is valid mid-record
                .build()
            // Priming frames go through the encoder as silence without advancing
            // the file position.
            if (preRoll > 0) feed(ShortArray(preRoll.toInt()), 0, priming = true)
            log("sink ${file.name}: AAC-LC $sampleRate Hz mono ${bitrate / 1000} kbit/s, fragments ${fragmentMs} ms, encoder ${c.name}")
            return true
        } catch (e: Exception) {
            log("sink ${file.name} open: ${e.javaClass.simpleName}: ${e.message}")
            // The muxer is not created yet if the codec failed, so only the codec is released.
            codec?.release(); codec = null
            return false
        }
    }

    private val silence = ShortArray(4800)   // mono zeros for gap filling

    private fun mono(chunk: PcmChunk): ShortArray {
        if (chunk.channels == 1) return chunk.samples
        val out = ShortArray(chunk.frames)
        for (i in 0 until chunk.frames) {
            var s = 0
            for (c in 0 until chunk.channels) s += chunk.samples[i * chunk.channels + c]
            // Channels are averaged with integer division. For example, samples 1000 and -3 give
            // 498.
            out[i] = (s / chunk.channels).toShort()
        }
        return out
    }

    private fun fillSilence(frames: Long) {
        var left = frames
        // Silence is fed in slices of at most 4800 frames, so large gaps never build one big
        // array.
        while (left > 0) { val n = left.coerceAtMost(silence.size.toLong()).toInt(); feed(silence.take(n).toShortArray(), 0, priming = false); left -= n }
    }

    /** Feed pcm from `start` index; `priming` input is stamped at pts 0 and does
     *  not advance the file position. */
    private fun feed(pcm: ShortArray, start: Int, priming: Boolean) {
        val c = checkNotNull(codec)
        var i = start
        while (i < pcm.size) {
            val idx = c.dequeueInputBuffer(5000)
            // No input buffer yet, so output is drained to let the encoder free one before
            // retrying.
            if (idx < 0) { drain(c); continue }
            val buf = c.getInputBuffer(idx)!!
            buf.clear()
            val n = (pcm.size - i).coerceAtMost(buf.capacity() / 2)
            buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, i, n)
            // pts on the codec's timeline: file position plus priming
            c.queueInputBuffer(idx, 0, n * 2, (if (priming) 0L else filePos + preRoll) * 1_000_000L / rate, 0)
            // Only real frames advance filePos. That keeps priming out of the gap and overlap
            // comparison in write while still shifting the codec pts.
            if (!priming) filePos += n        // priming frames don't count as file frames
            i += n
            drain(c)
        }
    }

    private fun drain(c: MediaCodec) {
        while (true) {
            val idx = c.dequeueOutputBuffer(info, 0)
            if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // add the track from the format carrying CSD
                addTrack(c.outputFormat)
                continue
            }
            if (idx < 0) return   // TRY_AGAIN_LATER or another info code
            val buf = c.getOutputBuffer(idx)!!
            // Codec-config buffers carry CSD, which goes into the track format, so they are not
            // written as samples. The track is added lazily in case no format-changed code came
            // first.
            if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                if (track < 0) addTrack(c.outputFormat)
                writeSample(buf)
            }
            c.releaseOutputBuffer(idx, false)
            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return
        }
    }

    private fun writeSample(buf: ByteBuffer) {
        buf.position(info.offset).limit(info.offset + info.size)
        // Each AAC-LC packet holds 1024 frames, so the pts comes from the packet count rather than
        // the codec's timestamp. At 48000 Hz, packet 3 lands at 1_024_000_000 * 3 / 48000 = 64000
        // µs.
        val pts = AAC_FRAME * 1_000_000L * aacFrames / rate       // µs, 1024 frames per AAC packet
        aacFrames++
        muxer!!.writeSampleData(track, buf, BufferInfo(pts, info.size, MediaCodec.BUFFER_FLAG_KEY_FRAME))
    }

    private fun addTrack(f: MediaFormat) {
        // Only one track is ever added. Later format changes are ignored.
        if (track >= 0) return
        val csd = f.getByteBuffer("csd-0")
        // duplicate() reads the CSD without moving the format buffer's own position. A missing
        // csd-0 gives empty initialization data.
        val csdBytes = ByteArray(csd?.remaining() ?: 0).also { csd?.duplicate()?.get(it) }
        val format = Format.Builder()
            .setSampleMimeType(MimeTypes.AUDIO_AAC)
            .setCodecs("mp4a.40.2")
            .setSampleRate(rate).setChannelCount(1)
            .setAverageBitrate(bitrate)
            .setInitializationData(listOf(csdBytes))
            .build()
        track = muxer!!.addTrack(format)
    }

    private fun drainUntilEndOfStream(c: MediaCodec) {
        var sentEos = false
        var tries = 0
        // EOS is sent at most once. The loop gives up after 200 tries of 10 ms waits, draining
        // output between them.
        while (!sentEos && tries++ < 200) {
            val idx = c.dequeueInputBuffer(10_000)
            if (idx >= 0) {
                c.queueInputBuffer(idx, 0, 0, (filePos + preRoll) * 1_000_000L / rate,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                sentEos = true
            } else drain(c)
        }
        // wait for output EOS: at most 400 polls of 5 ms
        var t = 0
        // This is bounded so close cannot hang on an encoder that never reports EOS.
        while (t++ < 400) {
            val i = c.dequeueOutputBuffer(info, 5000)
            if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) addTrack(c.outputFormat)
            else if (i >= 0) {
                val b = c.getOutputBuffer(i)!!
                if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    if (track < 0) addTrack(c.outputFormat)
                    writeSample(b)
                }
                val eos = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                c.releaseOutputBuffer(i, false)
                if (eos) break
            }
        }
    }
}

/** The encoder priming the answer-proof open uses, in frames. */
const val ANSWER_PREROLL = 64L

/** Priming to open with: the requested answer-proof priming only on the
 *  c2.android.aac.encoder software encoder, otherwise none. */
fun answerPreRoll(encoder: String, requested: Long): Long =
    if (encoder == "c2.android.aac.encoder" && requested == ANSWER_PREROLL)
        ANSWER_PREROLL
    else 0L
