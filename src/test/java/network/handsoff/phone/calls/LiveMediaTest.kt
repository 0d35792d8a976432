/*
 * Drives LiveMedia through a shadowed LiveKit room: we connect, a far participant joins carrying
 * the audio promise attribute, and our microphone is published. Two PCM taps installed in
 * AudioTaps record, per buffer, whether any sample was non-zero: one for our voice, one for
 * theirs. Tests can then assert that sound reached the recorder. Media work runs on a background
 * scope, so every check polls with waitFor. tearDown closes the media before cancelling the scope,
 * then releases the claimed tap token.
 */
package network.handsoff.phone.calls

import android.Manifest
import androidx.test.core.app.ApplicationProvider
import io.livekit.android.room.participant.RemoteParticipant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import network.handsoff.phone.HearingLive
import network.handsoff.phone.PeerReportCodec
import network.handsoff.phone.core.PeerReport
import network.handsoff.phone.seams.PcmTap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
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

/** The call's media through [LiveMedia] on the LiveKit stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [
        ShadowLiveKit::class, ShadowRoom::class, ShadowParticipant::class, ShadowRemoteParticipant::class,
        ShadowLocalParticipant::class, ShadowTrackPublication::class, ShadowLocalTrackPublication::class,
        ShadowTrack::class, ShadowAudioTrack::class, ShadowRemoteAudioTrack::class, ShadowLocalAudioTrack::class,
    ],
    instrumentedPackages = ["io.livekit.android"],
    application = android.app.Application::class,
)
class LiveMediaTest {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of the media work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val media = LiveMedia(ApplicationProvider.getApplicationContext(), "call-1", "Ann", "far", scope, { 1 })
    private val meHeard = CopyOnWriteArrayList<Boolean>()
    private val themHeard = CopyOnWriteArrayList<Boolean>()
    private var taps = 0L
    /**
     * 480 samples of a square wave, ten at +8000 then ten at -8000, repeating, so every buffer
     * spoken is plainly non-zero.
     */
    private val voice = ShortArray(480) { if (it % 20 < 10) 8000 else -8000 }

    /**
     * Reads each 16-bit frame by absolute index from the buffer's position, leaving the position
     * unchanged. It appends true when any frame is non-zero and false for a buffer of silence.
     */
    private fun tap(into: MutableList<Boolean>) = PcmTap { data, _, _, _, frames, _ ->
        into += (0 until frames).any { data.getShort(data.position() + it * 2).toInt() != 0 }
    }

    @Before
    fun setUp() {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The token from claim is what install takes here and what release takes in tearDown.
        taps = AudioTaps.claim()
        AudioTaps.install(taps, tap(meHeard), tap(themHeard))
    }

    @After
    fun tearDown() {
        media.close()
        scope.cancel()
        AudioTaps.release(taps)
    }

    /**
     * Polls every 20 ms for up to 8 s and fails with the named condition on timeout.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 8_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Joined, answered and speaking: the far phone is in the room and our microphone is published. */
    private fun inCall(): Pair<ShadowRoom, RemoteParticipant> {
        // connect suspends, so runBlocking waits for the room before the last created room is
        // read.
        runBlocking { media.connect("wss://media.example", "token") }
        val room = LiveKitStandIn.last
        val far = room.farJoins("far", mapOf(AUDIO_PROMISE_ATTRIBUTE to AUDIO_PROMISE_VALUE))
        media.answered()
        media.openMic()
        // Publishing starts asynchronously, so it speaks again on every poll until a non-zero
        // buffer shows up in what the room sent.
        waitFor("our voice in the room") { room.speak(voice); room.sent.any { b -> b.any { it != 0.toShort() } } }
        return room to far
    }

    @Test
    fun audioRunsBothWaysToTheRecorderTaps() {
        val (room, far) = inCall()
        // The far side keeps talking until their tap hears sound; our tap already heard us during
        // inCall.
        waitFor("their voice at the tap") { room.farSays(far, voice); themHeard.contains(true) }
        assertTrue(meHeard.contains(true))
    }

    @Test
    fun muteStopsThePublishedAudio() {
        val (room, _) = inCall()
        media.setMuted(true)
        room.sent.clear()
        meHeard.clear()
        repeat(10) { room.speak(voice) }
        // While muted, the room still receives buffers, but every one is all zeros, and our
        // recorder tap hears nothing either.
        assertTrue(room.sent.all { b -> b.all { it == 0.toShort() } })
        assertTrue(!meHeard.contains(true))
        media.setMuted(false)
        waitFor("our voice after unmute") { room.speak(voice); room.sent.any { b -> b.any { it != 0.toShort() } } }
    }

    @Test
    fun holdAndResumeWordsPassBothWays() {
        val words = CopyOnWriteArrayList<String?>()
        media.onPeerWord = { _, word -> words += word }
        val (room, far) = inCall()
        room.farSets(far, mapOf(HOLD_ATTRIBUTE to "held", HOLD_EPOCH_ATTRIBUTE to "e7"))
        waitFor("their hold word") { words.contains("held") }
        assertEquals("PA_far" to "held", media.peerWord())
        media.setHeld(true)
        media.announceHold(true, "e1")
        // announceHold sets both attributes; the wait checks the pair, so a matching word with
        // another epoch does not pass.
        waitFor("our hold word") { room.localAttributes[HOLD_ATTRIBUTE] == "held" && room.localAttributes[HOLD_EPOCH_ATTRIBUTE] == "e1" }
        room.sent.clear()
        room.speak(voice)
        // Held, unlike muted, sends nothing at all: the sent list stays empty rather than filling
        // with zeros.
        assertTrue(room.sent.isEmpty())
        media.setHeld(false)
        media.announceHold(false, "e2")
        waitFor("our resume word") { room.localAttributes[HOLD_ATTRIBUTE] == "active" && room.localAttributes[HOLD_EPOCH_ATTRIBUTE] == "e2" }
        waitFor("our voice after resume") { room.speak(voice); room.sent.any { b -> b.any { it != 0.toShort() } } }
    }

    @Test
    fun farAudioGoneIsReported() {
        val states = CopyOnWriteArrayList<Pair<Boolean, Boolean>>()
        media.onFarAudioState = { present, heard, _, _ -> states += present to heard }
        val (room, far) = inCall()
        // onFarAudioState reports (present, heard); the first wait needs their track both present
        // and heard before the leave is tested.
        waitFor("their audio heard") { states.lastOrNull() == (true to true) }
        room.farLeaves(far)
        waitFor("their audio gone") { states.lastOrNull() == (false to false) }
    }

    @Test
    fun aSilentFarMicrophoneLightsTheHearingCard() {
        val (room, far) = inCall()
        media.callLive()
        // A report saying the microphone is digitally zero, with every other field empty or zero.
        val report = PeerReport(100.0, micDigitalZero = true, mic = emptyList(), decodedOfYou = emptyList(),
            packetsOfYou = 0, concealedOfYou = 0f)
        // Sent on the "hearing" data topic; the last assertion checks that this side also sent on
        // that topic.
        room.farSends(far, "hearing", PeerReportCodec.encodeForWire(report, "").toByteArray())
        waitFor("the hearing line") { HearingLive.you?.contains("Ann's microphone is sending silence") == true }
        assertTrue(media.sawHearingFailure)
        assertTrue(room.dataSent.any { it.first == "hearing" })
    }
}
