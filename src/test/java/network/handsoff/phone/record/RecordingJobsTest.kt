/*
 * Exercises CallRecorderImpl and its recovery paths on Robolectric's media codec, with a
 * registered pass-through AAC encoder. Tests begin a consented recording and push 1024-frame PCM
 * buffers into the handle's me and them taps. They then end the call and wait on inFlight before
 * reading call.json with CallManifest and counting samples with Mp4Scan. Other tests build a
 * folder as a killed process leaves it and run recovery or salvage, and one checks QueuedRecorder
 * alone. The credentials name an account the switchboard does not know, so cutoffs stay queued.
 */
package network.handsoff.phone.record

import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import network.handsoff.phone.AacMp4Sink
import network.handsoff.phone.CallManifest
import network.handsoff.phone.ChunkSink
import network.handsoff.phone.Mp4Scan
import network.handsoff.phone.PcmChunk
import network.handsoff.phone.ProbeClock
import network.handsoff.phone.QueuedRecorder
import network.handsoff.phone.WriteResult
import network.handsoff.phone.seams.CallClock
import network.handsoff.phone.seams.CallObservation
import network.handsoff.phone.seams.CredentialSnapshot
import network.handsoff.phone.seams.DeviceCredentials
import network.handsoff.phone.seams.EndReason
import network.handsoff.phone.seams.FarStop
import network.handsoff.phone.seams.PcmTap
import network.handsoff.phone.seams.RecordingConsent
import network.handsoff.phone.seams.RecordingHandle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

/** A consented call recorded, a killed call recovered (and salvaged), and Stops cut into what is kept. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [RecordingJobsTest.NamedCodec::class])
class RecordingJobsTest {
    /** A device's codec always has a name; Robolectric's has none. */
    @Implements(MediaCodec::class)
    class NamedCodec : ShadowMediaCodec() {
        @Implementation fun getCanonicalName(): String = "c2.android.aac.encoder"
    }

    @get:Rule val tmp = TemporaryFolder()

    /**
     * Wall time comes from currentTimeMillis; elapsed time comes from nanoTime in milliseconds.
     */
    private val clock = object : ProbeClock {
        override fun wallMs() = System.currentTimeMillis()
        override fun elapsedMs() = System.nanoTime() / 1_000_000L
    }
    private val credentials = object : DeviceCredentials {
        // No account the switchboard knows, so cutoff sends are not confirmed and wait in the queue.
        override fun snapshot() = CredentialSnapshot("https://switchboard.example", "Bearer none", "me-1")
    }

    /**
     * Each test gets the pass-through AAC encoder before any recorder is built.
     */
    @Before fun encoder() = deviceEncoder()

    companion object {
        /** The host's part: Robolectric has no AAC encoder, so one that passes each 1024-frame buffer through is registered. */
        fun deviceEncoder() = ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            ShadowMediaCodec.CodecConfig(2048, 2048, object : ShadowMediaCodec.CodecConfig.Codec {
                // Copying input to output turns each 2048-byte input buffer (1024 16-bit mono
                // frames) into one output packet.
                override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }
                // The AAC-LC 16 kHz mono config a real encoder reports in its output format.
                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0x14, 0x08)))
                }
            }),
        )
    }

    /**
     * Sinks write MP4 through AacMp4Sink with onFirst passed on; the upload kick does nothing, so
     * nothing leaves the folder during a test.
     */
    private fun recorder(root: File) = CallRecorderImpl(
        root, credentials, clock,
        SinkFactory { file, fragmentMs, onFirst -> AacMp4Sink(file, fragmentMs, {}, onFirst) },
        object : UploadKick { override fun kick() {} },
    )

    /** Pushes buffers [from] until [chunks] of 1024 mono frames at 16 kHz, back to back from call-second 0. */
    private fun push(tap: PcmTap, startElapsedMs: Long, chunks: Int, from: Int = 0) {
        // Buffer i gets the timestamp startElapsedMs plus (i + 1) × 64 ms, in nanoseconds, which
        // is the end of its 64 ms at 16 kHz. For example, buffer 0 ends at 64 ms and buffer 39 at
        // 2.56 s.
        for (i in from until chunks) {
            val buf = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN)
            // A sawtooth stepping 400 per frame over 64 frames, rising from -12800, so the audio
            // is never silent.
            repeat(1024) { buf.putShort(((it % 64) * 400 - 12_800).toShort()) }
            // flip sets the limit to the 2048 bytes written and the position back to 0 for the
            // tap.
            buf.flip()
            tap.onData(buf, 16, 16_000, 1, 1024, startElapsedMs * 1_000_000L + (i + 1L) * 64_000_000L)
        }
    }

    private fun begin(recorder: CallRecorderImpl, callId: String): Pair<CallClock, RecordingHandle> {
        val callClock = CallClock(callId, clock.elapsedMs(), clock.wallMs())
        val handle = recorder.begin(callClock, RecordingConsent("peer-1", "Peer", true, 3))
        // begin can return null; with this consent the tests expect a handle.
        return callClock to handle!!
    }

    @Test fun consentedCallGivesTwoMp4sAndAManifest() {
        val root = File(tmp.root, "hon-calls")
        val recorder = recorder(root)
        val (callClock, handle) = begin(recorder, "call-1")
        val dir = File(root, "call-1")
        // The open journal exists from begin until the call is closed.
        assertTrue(File(dir, "record.open.json").exists())
        push(handle.me, callClock.startElapsedMs, 40)
        push(handle.them, callClock.startElapsedMs, 40)
        handle.end(EndReason.HUNG_UP_HERE)
        // inFlight.await waits up to 30 s for the closing work started by end and gives true when
        // it finished.
        assertTrue(recorder.inFlight.await(30_000))

        val manifest = CallManifest.parse(File(dir, "call.json").readText())!!
        assertFalse(File(dir, "record.open.json").exists())
        for (name in listOf("me.mp4", "them-as-heard.mp4")) {
            val track = manifest.tracks.single { it.file == name }
            // 40 buffers of 1024 frames is 40960 frames per track.
            assertEquals(40 * 1024L, track.framesWritten)
            // One AAC packet per 1024 frames, so the file holds one sample per pushed buffer.
            assertEquals(40L, Mp4Scan.scan(File(dir, name)).samples)
            // The manifest's hash must match the file as closed on disk.
            assertEquals(CallManifest.sha256(File(dir, name)), manifest.files[name]!!.sha256)
        }
    }

    @Test fun aVoiceFirstHeardLaterKeepsItsFileStart() {
        val root = File(tmp.root, "hon-calls")
        val recorder = recorder(root)
        val (callClock, handle) = begin(recorder, "call-5")
        push(handle.me, callClock.startElapsedMs, 40)
        // The other voice is first heard 16 buffers in; its file holds silence before that.
        push(handle.them, callClock.startElapsedMs, 40, from = 16)
        handle.end(EndReason.HUNG_UP_HERE)
        assertTrue(recorder.inFlight.await(30_000))

        val manifest = CallManifest.parse(File(root, "call-5/call.json").readText())!!
        val them = manifest.tracks.single { it.file == "them-as-heard.mp4" }
        // The first buffer pushed is 16, stamped at 17 × 64 ms, so the voice starts at 16 × 0.064
        // = 1.024 s while its file still starts at 0.
        assertEquals(16 * 0.064, them.startSeconds, 1e-3)
        assertEquals(0.0, them.fileStartSeconds!!, 1e-9)
    }

    /** A call folder as a killed process leaves it: the journal, and three seconds of me.mp4 never closed. */
    private fun openFolder(root: File, callId: String): File {
        val dir = File(root, callId).apply { mkdirs() }
        // A call that began a minute ago, so the journal's times lie in the past.
        val start = System.currentTimeMillis() - 60_000
        RecordJournal(callId, "me-1", null, "peer-1", "Peer", start, start / 1000.0, 500, 3, start).write(dir)
        // Only whole fragments reached the disk.
        val sink = AacMp4Sink(File(dir, "me.mp4"), 500, {})
        // 47 × 0.064 s is about 3.0 s of audio, hence the upper bound of 3.1 s on the recovered
        // end below.
        for (i in 0 until 47) sink.write(PcmChunk(i * 0.064, 16_000, 1, ShortArray(1024) { (it * 37).toShort() }))
        return dir
    }

    @Test fun folderLeftOpenByAKilledProcessIsRecovered() {
        val root = File(tmp.root, "hon-calls")
        val dir = openFolder(root, "call-2")
        // The test polls up to 10 s for call.json after recoverInterrupted returns.
        recorder(root).recoverInterrupted()
        val callJson = File(dir, "call.json")
        for (i in 0 until 100) if (!callJson.exists()) Thread.sleep(100)

        val manifest = CallManifest.parse(callJson.readText())!!
        assertEquals("APP_KILLED_RECOVERED", manifest.endReason)
        assertNotNull(manifest.recovered)
        assertFalse(File(dir, "record.open.json").exists())
        val scan = Mp4Scan.scan(File(dir, "me.mp4"))
        // Recovery leaves no dangling bytes in me.mp4, and the track's end falls between 1.0 s and
        // the 3.1 s bound.
        assertEquals(0L, scan.danglingBytes)
        assertTrue(manifest.tracks.single().endSeconds in 1.0..3.1)
    }

    @Test fun stopsCutWhatIsKeptBeforeUpload() {
        val root = File(tmp.root, "hon-calls")
        val recorder = recorder(root)
        val (callClock, handle) = begin(recorder, "call-3")
        val dir = File(root, "call-3")
        // 60 buffers per track is 3.84 s, past both Stops.
        push(handle.me, callClock.startElapsedMs, 60)
        push(handle.them, callClock.startElapsedMs, 60)
        // The far side's Stop at call-second 1.0, placed through the clock this observation samples.
        val serverNow = 1_000_000.0
        // The observation brackets the server reading between elapsed start and start + 10 ms.
        // Taking the 5 ms to their midpoint off serverNow and adding 1.0 puts the far Stop at
        // call-second 1.0.
        handle.observe(CallObservation(
            callClock.startElapsedMs, callClock.startElapsedMs + 10, serverNow,
            FarStop(0.0, 1.0, null, serverNow - 0.005 + 1.0, 0.01),
        ))
        // This person's Stop at call-second 2.0.
        handle.stopTappedHere(callClock.startWallMs + 2_000, callClock.startElapsedMs + 2_000)
        assertTrue(handle.stopped())
        handle.end(EndReason.HUNG_UP_HERE)
        assertTrue(recorder.inFlight.await(30_000))

        val manifest = CallManifest.parse(File(dir, "call.json").readText())!!
        // The consent ends at this side's Stop, 2.0 s.
        assertEquals(2.0, manifest.consent.untilSeconds!!, 1e-9)
        val me = manifest.tracks.single { it.file == "me.mp4" }
        val them = manifest.tracks.single { it.file == "them-as-heard.mp4" }
        // Each track is cut at its own side's Stop: me after 1.0 and by 2.0, them by 1.0.
        assertTrue(me.endSeconds > 1.0 && me.endSeconds <= 2.0 + 1e-6)
        assertTrue(them.endSeconds <= 1.0)
        // Sample counts agree: 2.0 × 16000 frames plus 1024 of slack allows at most 32 packets for
        // me, and by the same sum 16 for them.
        assertTrue(Mp4Scan.scan(File(dir, "me.mp4")).samples * 1024 <= 2.0 * 16_000 + 1024)
        assertTrue(Mp4Scan.scan(File(dir, "them-as-heard.mp4")).samples * 1024 <= 1.0 * 16_000 + 1024)
        // The Stop waits in the queue for the switchboard.
        assertEquals(listOf("call-3"), recorder.cutoffs.waiting.map { it.callId })
        // Once ended, the recorder holds no session for the call.
        assertNull(recorder.session("call-3"))
    }

    @Test fun salvageKeepsTheReadableVoiceWhenRecoveryFailed() {
        val dir = openFolder(File(tmp.root, "hon-calls"), "call-4")
        // A second track of 100 zero bytes, plus a scan that throws on it, so recovery cannot
        // finish.
        File(dir, "them-as-heard.mp4").writeBytes(ByteArray(100))
        val scan = { f: File -> if (f.name == "them-as-heard.mp4") throw IOException("unreadable") else CallCloser.scanAndRepair(f) }
        // Failed recovery still leaves a salvage marker in the folder.
        assertTrue(runCatching { RecordRecovery.recover(dir, null, Instant.now(), scan) }.isFailure)
        assertNotNull(SalvagePending.read(dir))

        val result = RecordSalvage.run(dir, null, Instant.now(), scan)
        // Salvage keeps the readable file and lists the unreadable one apart; the manifest then
        // names only me.mp4.
        assertEquals(RecordSalvage.Result.Salvaged(listOf("me.mp4"), listOf("them-as-heard.mp4")), result)
        assertEquals(listOf("me.mp4"), CallManifest.parse(File(dir, "call.json").readText())!!.files.keys.toList())
    }

    @Test fun aBufferAnHourIntoTheCallKeepsEveryFrame() {
        // A sink that accepts every chunk, so only the recorder's own handling could drop frames.
        val recorder = QueuedRecorder(object : ChunkSink {
            override fun write(chunk: PcmChunk) = WriteResult.WRITTEN
            override fun close() {}
        })
        // A chunk timestamped 3600.1 s into the call must still count all 1024 frames.
        recorder.push(PcmChunk(3600.1, 16_000, 1, ShortArray(1024)))
        assertEquals(1024L, recorder.finish().framesWritten)
    }
}
