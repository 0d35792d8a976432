package network.handsoff.phone

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.telecom.CallEndpoint
import android.telecom.DisconnectCause
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import network.handsoff.phone.calls.AUDIO_PROMISE_ATTRIBUTE
import network.handsoff.phone.calls.AUDIO_PROMISE_VALUE
import network.handsoff.phone.calls.CallControls
import network.handsoff.phone.calls.CallPhase
import network.handsoff.phone.calls.Hon
import network.handsoff.phone.calls.LiveCalls
import network.handsoff.phone.calls.Person
import network.handsoff.phone.calls.RecordingScreen
import network.handsoff.phone.record.RecordRuntime
import network.handsoff.phone.record.RecordingJobsTest
import network.handsoff.phone.record.UploadFolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.livekit.LiveKitStandIn
import stubs.livekit.ShadowAudioTrack
import stubs.livekit.ShadowLiveKit
import stubs.livekit.ShadowLocalAudioTrack
import stubs.livekit.ShadowLocalParticipant
import stubs.livekit.ShadowLocalTrackPublication
import stubs.livekit.ShadowParticipant
import stubs.livekit.ShadowRemoteAudioTrack
import stubs.livekit.ShadowRemoteParticipant
import stubs.livekit.ShadowRoom
import stubs.livekit.ShadowTrack
import stubs.livekit.ShadowTrackPublication
import stubs.switchboard.Switchboard
import stubs.telecom.RingTelecomHost

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w400dp-h800dp",
    shadows = [
        RingTelecomHost::class, RingTelecomHost.Microphone::class, RecordingJobsTest.NamedCodec::class, ShadowLiveKit::class,
        ShadowRoom::class, ShadowParticipant::class, ShadowRemoteParticipant::class, ShadowLocalParticipant::class,
        ShadowTrackPublication::class, ShadowLocalTrackPublication::class, ShadowTrack::class, ShadowAudioTrack::class,
        ShadowRemoteAudioTrack::class, ShadowLocalAudioTrack::class,
    ],
    instrumentedPackages = ["io.livekit.android"],
)
class RingServiceTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var me: Map<*, *>
    private lateinit var far: Map<*, *>
    private var service: ServiceController<RingService>? = null

    @Before fun signedInAndPaired() {
        RingTelecomHost.calls.clear()
        LiveKitStandIn.rooms.clear()
        // The device's part: the microphone is granted, and an AAC encoder passes each buffer through.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        RecordingJobsTest.deviceEncoder()
        hostStart(app)
        me = Switchboard.host("people", mapOf("name" to "Ann")) as Map<*, *>
        far = Switchboard.host("people", mapOf("name" to "Bob")) as Map<*, *>
        val code = (Switchboard.host("invite", mapOf("person" to me["id"])) as Map<*, *>)["code"]
        Switchboard.host("accept", mapOf("person" to far["id"], "code" to code))
        Switchboard.host("consent", mapOf("person" to far["id"], "with" to me["id"], "agreed" to true, "version" to 8))
        Hon.init(app)
        calls.listFiles()?.forEach { it.deleteRecursively() }
        Hon.identity.signIn(me["token"] as String, Person(me["id"] as String, "Ann", archiveOwner = true))
        // The recording agreement, as the user gives it, so calls may go live.
        runBlocking {
            Hon.refreshPeople()
            val you = Hon.identity.me()!!
            Hon.consent.agreeUniversally(Hon.people.value, you, Hon.consent.store.universalTargetVersion,
                setOf(you.id), null, restoreEveryone = false, shownOwner = "Ann")
        }
    }

    /** The recorder takes one call at a time, so each test's call is torn down before the next. */
    @After fun callTornDown() {
        audio.shutdownNow()
        val s = service ?: return
        if (RingService.hasCall()) CallControls.end(app)
        until("the service stops") { shadowOf(s.get()).isStoppedBySelf }
    }

    /** The far phone rings this one; its push goes to the messaging service as FCM would hand it over. */
    private fun ringFromFar(): String {
        val callId = (Switchboard.host("ring", mapOf("person" to far["id"], "to" to me["id"])) as Map<*, *>)["callId"] as String
        val pushes = Switchboard.host("pushes?person=${me["id"]}") as List<*>
        @Suppress("UNCHECKED_CAST")
        val data = pushes.map { (it as Map<*, *>)["data"] as Map<String, String> }.first { it["call_id"] == callId }
        val fcm = Robolectric.buildService(PushService::class.java).create().get()
        fcm.onMessageReceived(RemoteMessage.Builder("app").setData(data).build())
        deliver()
        return callId
    }

    /** Hands the intents the app started to the call service, as the system would. */
    private fun deliver() {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: return
            val s = service ?: Robolectric.buildService(RingService::class.java, intent).create().also { service = it }
            s.withIntent(intent).startCommand(0, 1)
        }
    }

    @Volatile private var farInRoom: RemoteParticipant? = null
    private var connectedSeen = false
    private val voice = ShortArray(480) { (8000 * sin(it * 2 * PI * 440 / 48000)).toInt().toShort() }

    /** The far phone joins the call's room a round after the app connected; from then on both sides speak. */
    private fun talk() {
        val room = LiveKitStandIn.rooms.lastOrNull()?.takeIf { it.roomState == Room.State.CONNECTED } ?: return
        if (!connectedSeen) {
            connectedSeen = true
            return
        }
        if (farInRoom == null) farInRoom = room.farJoins(far["id"] as String, mapOf(AUDIO_PROMISE_ATTRIBUTE to AUDIO_PROMISE_VALUE))
    }

    /** The phones' audio threads: 10 ms of each voice every 10 ms while the far phone is in a connected room. */
    private val audio = Executors.newSingleThreadScheduledExecutor().apply {
        scheduleWithFixedDelay({
            val peer = farInRoom
            val room = LiveKitStandIn.rooms.lastOrNull()?.takeIf { it.roomState == Room.State.CONNECTED }
            if (peer != null && room != null) runCatching { room.speak(voice); room.farSays(peer, voice) }
        }, 10, 10, TimeUnit.MILLISECONDS)
    }

    /** Both sides talk for [ms]. */
    private fun talkFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        until("$ms ms of talk") { talk(); System.currentTimeMillis() > end }
    }

    private fun farCall(callId: String) = Switchboard.host("call?call=$callId") as Map<*, *>

    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what; " + debug())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            deliver()
            Thread.sleep(20)
        }
    }

    private fun debug() = "ui=${LiveCalls.current.value?.ui?.value} telecom=${RingTelecomHost.calls.map { it.asked }} " +
        "log=${Probe.log.tail(60).joinToString("\n")} trace=${LiveCalls.current.value?.trace?.joinToString("\n")}"

    @Test fun aRingRefusedForBlockedNotificationsReportsFailed() {
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val callId = ringFromFar()
        until("the board hears failed") { farCall(callId)["state"] == "failed" }
        assertEquals("notifications_blocked", farCall(callId)["reason"])
        assertEquals(false, RingService.hasCall())
        assertEquals(true, shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test fun anIncomingRingShowsTheRingAndTheCallScreenAndAnswerGoesLive() {
        val callId = ringFromFar()
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, screen.component?.className)
        assertEquals("Bob", screen.getStringExtra(CallActivity.EXTRA_CALLER))
        val ring = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals(CallActivity::class.java.name, shadowOf(ring.fullScreenIntent).savedIntent.component?.className)
        until("telecom has the call") { RingTelecomHost.calls.isNotEmpty() }
        CallControls.answer(app)
        until("the call is live") { talk(); farCall(callId)["state"] == "live" }
        assertTrue("answer" in RingTelecomHost.calls.single().asked)

        // The call's notice now carries the hang-up button; it ends the call.
        val ongoing = shadowOf(service!!.get()).lastForegroundNotification
        ongoing.extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent::class.java)!!.send()
        until("the board hears the end") { farCall(callId)["state"] == "ended" }
        until("telecom is told") { "disconnect:${DisconnectCause.LOCAL}" in RingTelecomHost.calls.single().asked }
        until("the service stops") { shadowOf(service!!.get()).isStoppedBySelf }
    }

    @Test fun declineEndsTheRingAsRejected() {
        val callId = ringFromFar()
        until("telecom has the call") { RingTelecomHost.calls.isNotEmpty() }
        CallControls.decline(app)
        until("the board hears the decline") { farCall(callId)["reason"] == "declined" }
        until("telecom is told") { "disconnect:${DisconnectCause.REJECTED}" in RingTelecomHost.calls.single().asked }
        assertEquals(false, RingService.hasCall())
    }

    /** Places a call to the far phone through [CallControls], answered there and live. */
    private fun liveDial(): String {
        CallControls.dial(app, Person(far["id"] as String, "Bob"))
        deliver()
        until("the far phone is rung") { LiveCalls.current.value?.callId != null }
        val callId = LiveCalls.current.value!!.callId!!
        Switchboard.host("answer", mapOf("person" to far["id"], "call" to callId))
        until("the call is live") { talk(); LiveCalls.current.value!!.ui.value.phase is CallPhase.Live }
        return callId
    }

    /** The call screen over the live call, as the app opens it. */
    private fun callScreen() {
        ActivityScenario.launch<CallActivity>(
            Intent(app, CallActivity::class.java).putExtra(CallActivity.EXTRA_CALLER, "Bob")
                .putExtra(CallActivity.EXTRA_ONGOING, true).putExtra(CallActivity.EXTRA_DIALING, true),
        )
    }

    /** The recorder's folder: Hon, and the recorder it installs, outlive one test in the sandbox and keep their first context. */
    private val calls get() = RecordRuntime.callsRoot(Hon.appContext)

    /** The manifest of a recorded call, once it is closed under [callId]. */
    private fun manifest(callId: String): CallManifest {
        val json = File(calls, "$callId/call.json")
        until("call.json of $callId") { json.exists() }
        return CallManifest.parse(json.readText())!!
    }

    @Test fun aDialFromCallControlsReachesTheCallScreenWhichEndsIt() {
        val callId = liveDial()
        callScreen()
        compose.onNodeWithText("Bob").assertExists()
        compose.onNodeWithContentDescription("End").performClick()
        until("the board hears the end") { farCall(callId)["state"] == "ended" }
        until("telecom is told") { "disconnect:${DisconnectCause.LOCAL}" in RingTelecomHost.calls.single().asked }
    }

    @Test fun speakerAndEarpieceGoThroughTelecom() {
        liveDial()
        val session = LiveCalls.current.value!!
        CallControls.setSpeaker(app, true)
        until("the speaker is on") { session.ui.value.speaker }
        CallControls.setSpeaker(app, false)
        until("the earpiece is back") { !session.ui.value.speaker }
        assertEquals(listOf("route:${CallEndpoint.TYPE_SPEAKER}", "route:${CallEndpoint.TYPE_EARPIECE}"),
            RingTelecomHost.calls.single().asked.filter { it.startsWith("route:") })
    }

    @Test fun muteOnTheCallScreenStopsThePublishedAudioUntilUnmute() {
        liveDial()
        val room = LiveKitStandIn.rooms.last()
        val sends = { val n = room.sent.size; room.speak(voice); room.sent.size > n }
        until("our voice goes out") { sends() }
        callScreen()
        compose.onNodeWithText("Mute").performClick()
        until("our voice stops") { !sends() }
        compose.onNodeWithText("Unmute").performClick()
        until("our voice goes out again") { sends() }
    }

    @Test fun stopRecordingOnTheCallScreenCutsTheRecordingAndPostsTheStop() {
        val callId = liveDial()
        callScreen()
        until("the screen offers Stop recording") {
            talk(); compose.onAllNodesWithText("Stop recording").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Stop recording").performClick()
        until("the board has the Stop") { (farCall(callId)["cutoffs"] as Map<*, *>).containsKey(me["id"]) }
        CallControls.end(app)
        assertTrue(manifest(callId).consent.untilSeconds != null)
    }

    @Test fun theFarStopCutsTheirVoiceWhereItWasMade() {
        val callId = liveDial()
        val session = LiveCalls.current.value!!
        talkFor(2_000)
        until("both voices are kept") { session.ui.value.recording == RecordingScreen.RECORDING }
        // The far person withdraws during the call: their phone sends its Stop.
        Switchboard.host("consent", mapOf("person" to far["id"], "with" to me["id"], "agreed" to false, "version" to 8, "call" to callId))
        until("the recorder has their Stop") { talk(); session.ui.value.recording == RecordingScreen.YOUR_VOICE_ONLY }
        talkFor(2_000)
        CallControls.end(app)
        val tracks = manifest(callId).tracks
        val them = tracks.single { it.file == "them-as-heard.mp4" }
        assertTrue(them.endSeconds + 1.5 < tracks.single { it.file == "me.mp4" }.endSeconds)
    }

    @Test fun aDialledRecordedCallUploadsUnderTheSwitchboardsCallId() {
        // The device's part: a validated network, and WorkManager, as the manifest's start does outside Robolectric.
        val cm = Hon.appContext.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        if (!WorkManager.isInitialized()) WorkManager.initialize(Hon.appContext, Configuration.Builder()
            .setExecutor(Executors.newFixedThreadPool(2)).setTaskExecutor(Executors.newSingleThreadExecutor()).build())
        val callId = liveDial()
        talkFor(2_000)
        CallControls.end(app)
        until("the board has the upload, and nothing is left unsent") {
            me["id"] in farCall(callId)["completed"] as List<*> && UploadFolder.unsentCount(calls) == 0
        }
    }

    @Test fun signingOutClosesTheService() {
        ringFromFar()
        until("telecom has the call") { RingTelecomHost.calls.isNotEmpty() }
        val out = Hon.scope.async { Hon.signOut() }
        until("signed out and the service stopped") { out.isCompleted && shadowOf(service!!.get()).isStoppedBySelf }
        assertEquals(false, RingService.hasCall())
    }
}
