/*
 * Runs a finished call's upload against the switchboard host. A hand-built call.json sits beside a
 * me.mp4 that is 5 000 bytes longer than one direct piece. The first piece is sent directly
 * through HttpUploadTransport, then one UploadPass, run through UploadPassStep, should send only
 * the remainder. A second test drives Uploader with a transport whose chunk puts always fail, and
 * checks that it stops with UploadError.GaveUp.
 */
package network.handsoff.phone.record

import java.io.File
import java.time.Instant
import kotlin.random.Random
import network.handsoff.phone.CallManifest
import network.handsoff.phone.ConsentInterval
import network.handsoff.phone.ProbeClock
import network.handsoff.phone.RecordingSummary
import network.handsoff.phone.seams.CredentialSnapshot
import network.handsoff.phone.seams.DeviceCredentials
import network.handsoff.phone.seams.SupportPort
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.switchboard.Switchboard

/** The upload of a finished call, resumed by range, completes against the stand-in (RingServiceTest runs one through WorkManager). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UploadJobTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun host(path: String, body: Map<String, Any?>) = Switchboard.host(path, body) as Map<*, *>

    @Test fun interruptedUploadResumesAndCompletes() {
        // A finished call under root: one voice of one piece and a bit, and its call.json.
        val root = File(tmp.root, "hon-calls")
        // People, an accepted invite and a ring give a real call id and a token the host accepts.
        Switchboard.start()
        val me = host("people", mapOf("name" to "Me"))
        val far = host("people", mapOf("name" to "Far"))
        host("accept", mapOf("person" to me["id"], "code" to host("invite", mapOf("person" to far["id"]))["code"]))
        val callId = host("ring", mapOf("person" to far["id"], "to" to me["id"]))["callId"] as String
        val meId = me["id"] as String
        val credentials = object : DeviceCredentials {
            override fun snapshot() = CredentialSnapshot("https://switchboard.example", "Bearer ${me["token"]}", meId)
        }
        val dir = File(root, callId).apply { mkdirs() }
        // Seeded random bytes, DIRECT_PIECE + 5 000 long, so exactly 5 000 bytes remain after the
        // first piece.
        val audio = File(dir, "me.mp4").apply { writeBytes(Random(5).nextBytes(Uploader.DIRECT_PIECE + 5_000)) }
        val start = Instant.now().minusSeconds(60)
        // The summary's 480 000 frames at 16 kHz match the 30 s span from start, and the consent
        // interval opens at start.
        val manifest = CallManifest.build(
            dir, callId, meId, "Me", far["id"] as String, "Far", null, start, start.plusSeconds(30),
            ConsentInterval(far["id"] as String, 3, start, null, 0.0, null),
            null,
            listOf(CallManifest.Companion.Recorded("me.mp4", meId, "me", RecordingSummary(480_000, 0, 0, false, 16_000, listOf(listOf(0.0, 30.0))))),
        )
        CallManifest.writeAtomically(dir, "call.json", manifest.toJson())

        // The earlier pass was cut off after its first piece.
        val transport = HttpUploadTransport(credentials)
        val sha = CallManifest.sha256(audio)
        // The server acknowledges the range it holds, [0, DIRECT_PIECE), in have.
        val first = transport.putPiece(callId, meId, audio, 0, Uploader.DIRECT_PIECE.toLong(), audio.length(), sha)
        assertEquals(listOf(listOf(0L, Uploader.DIRECT_PIECE.toLong())), first.have)

        // What the worker runs: one pass, then its follow-up.
        var sentBytes = 0L
        // Delegates every call to UrlConnectionHttp and counts only body bytes sent to URLs ending
        // in /me.mp4.
        val http = object : HttpClient by UrlConnectionHttp {
            override fun request(method: String, url: String, headers: Map<String, String>, body: ByteArray?, timeoutMs: Int) =
                UrlConnectionHttp.request(method, url, headers, body, timeoutMs)
                    .also { if (url.endsWith("/me.mp4")) sentBytes += body?.size ?: 0 }
        }
        val clock = object : ProbeClock {
            override fun wallMs() = System.currentTimeMillis()
            override fun elapsedMs() = System.nanoTime() / 1_000_000L
        }
        // The sink factory throws if called, since nothing is recorded here; the recorder is
        // needed for its cutoffs and by the pass.
        val recorder = CallRecorderImpl(root, credentials, clock, SinkFactory { _, _, _ -> error("no recording") },
            object : UploadKick { override fun kick() {} })
        val queue = UploadQueue(recorder.cutoffs)
        val notes = mutableListOf<String>()
        // Records scheduling only: replace and cancel are noted by name, and other lines are
        // dropped.
        val work = object : UniqueWork {
            override fun replace(name: String, delaySeconds: Long, attempt: Int, slot: Int, armed: Boolean) { notes += "replace $name" }
            override fun cancel(name: String) { notes += "cancel $name" }
            override fun note(line: String) {}
        }
        UploadPassStep(work, { false }) {
            UploadPass.run(root, recorder, queue, credentials, SupportPort { _, _, _ -> }, 0, { false }, http)
        }.run(attempt = 0, slot = 0, armed = false)

        // Only the missing piece went up, the server verified the whole file, and the receipt is kept.
        assertEquals(5_000L, sentBytes)
        assertTrue(File(dir, "uploaded.json").exists())
        assertEquals(true, transport.archived(callId, meId).archived)
        // The step scheduled a follow-up before the pass and cancelled it after the pass
        // completed.
        assertEquals(listOf("replace hon-upload-later-1", "cancel hon-upload-later-1"), notes)
    }

    @Test fun chunksTheServerKeepsFailingEndInGaveUp() {
        // Probes answer with an offset and no piece list, so the chunks go in order; every chunk fails.
        var puts = 0
        val transport = object : UploadTransport {
            override fun put(callId: String, personId: String, file: String, contentRange: String?, sha256: String?, body: ByteArray): UploadReply {
                if (++puts > 100) throw AssertionError("still retrying")
                // An empty body is a probe and gets offset 0; every chunk with data gets 503.
                return if (body.isEmpty()) UploadReply(200, offset = 0L) else UploadReply(503)
            }
        }
        val audio = File(tmp.root, "me.mp4").apply { writeBytes(ByteArray(5_000)) }
        // With wait = {}, retries run without delay; patience = 5 is what must end them before the
        // 100-put cap.
        val error = runCatching { Uploader(transport, patience = 5, wait = {}).send(audio, "call-1", "me-1") }.exceptionOrNull()
        // GaveUp is a single instance, so assertSame checks its identity.
        assertSame(UploadError.GaveUp, error)
    }
}
