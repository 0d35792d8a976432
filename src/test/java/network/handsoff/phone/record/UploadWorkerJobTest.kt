package network.handsoff.phone.record

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import java.time.Instant
import java.util.concurrent.Executors
import kotlin.random.Random
import network.handsoff.phone.CallManifest
import network.handsoff.phone.ConsentInterval
import network.handsoff.phone.RecordingSummary
import network.handsoff.phone.seams.CredentialSnapshot
import network.handsoff.phone.seams.DeviceCredentials
import network.handsoff.phone.seams.SupportPort
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.switchboard.Switchboard

/** Job 4: the app's kick runs the upload of a finished call through WorkManager and UploadWorker to the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UploadWorkerJobTest {
    private fun host(path: String, body: Map<String, Any?>) = Switchboard.host(path, body) as Map<*, *>

    @Test fun kickUploadsFinishedCallThroughWorker() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Switchboard.start()
        val me = host("people", mapOf("name" to "Me"))
        val far = host("people", mapOf("name" to "Far"))
        host("accept", mapOf("person" to me["id"], "code" to host("invite", mapOf("person" to far["id"]))["code"]))
        val callId = host("ring", mapOf("person" to far["id"], "to" to me["id"]))["callId"] as String
        val meId = me["id"] as String
        val credentials = object : DeviceCredentials {
            override fun snapshot() = CredentialSnapshot("https://switchboard.example", "Bearer ${me["token"]}", meId)
        }

        // The device's part: a validated network, and WorkManager if the manifest's start did not run here.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder()
            .setExecutor(Executors.newFixedThreadPool(2)).setTaskExecutor(Executors.newSingleThreadExecutor()).build())
        RecordRuntime.install(app, credentials)
        RecordRuntime.installSupport(SupportPort { _, _, _ -> }) { false }

        // A finished call in the app's calls root: one voice and its call.json.
        val dir = File(RecordRuntime.callsRoot(app), callId).apply { mkdirs() }
        File(dir, "me.mp4").writeBytes(Random(7).nextBytes(Uploader.DIRECT_PIECE + 5_000))
        val start = Instant.now().minusSeconds(60)
        val manifest = CallManifest.build(
            dir, callId, meId, "Me", far["id"] as String, "Far", null, start, start.plusSeconds(30),
            ConsentInterval(far["id"] as String, 3, start, null, 0.0, null),
            null,
            listOf(CallManifest.Companion.Recorded("me.mp4", meId, "me", RecordingSummary(480_000, 0, 0, false, 16_000, listOf(listOf(0.0, 30.0))))),
        )
        CallManifest.writeAtomically(dir, "call.json", manifest.toJson())

        UploadScheduler.kick(app)
        val receipt = File(dir, "uploaded.json")
        val until = System.currentTimeMillis() + 10_000
        while (!receipt.exists() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(receipt.exists())
        assertEquals(true, HttpUploadTransport(credentials).archived(callId, meId).archived)
    }
}
