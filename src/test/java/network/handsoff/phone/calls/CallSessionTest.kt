/*
 * Drives a caller-side CallSession against a scripted CallApi whose calls record each post and
 * wait on deferreds and a channel the test controls. Each test therefore decides when the ticket
 * arrives and which events come in. Media, ringback and recorder do nothing, so the api's posts
 * and the session's ui phase are all that is observed. placedCall runs every body on the
 * runBlocking thread, bounds it at ten seconds and cancels the session's scope afterwards. The
 * tests check that hanging up is posted as ended exactly once, and that an end the switchboard
 * reports is not posted back.
 */
package network.handsoff.phone.calls

import java.util.Collections
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import network.handsoff.phone.ProbeClock
import network.handsoff.phone.seams.CallClock
import network.handsoff.phone.seams.CallObservation
import network.handsoff.phone.seams.CallRecorder
import network.handsoff.phone.seams.EndReason
import network.handsoff.phone.seams.HealthListener
import network.handsoff.phone.seams.PcmTap
import network.handsoff.phone.seams.RecordingConsent
import network.handsoff.phone.seams.RecordingHandle
import network.handsoff.phone.seams.StopListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The session's own rules for what the switchboard is told when a placed call ends. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CallSessionTest {
    private class Api : CallApi {
        /**
         * Synchronized because posts come from the session's coroutines; tests compare the whole
         * list in order, for example start then ended c1.
         */
        val posts: MutableList<String> = Collections.synchronizedList(mutableListOf())
        /**
         * Completes as soon as startCall is entered, so a test can hang up while the ticket is
         * still outstanding.
         */
        val started = CompletableDeferred<Unit>()
        /**
         * startCall suspends on this until the test completes it, which stands for a slow reply to
         * the start post.
         */
        val ticket = CompletableDeferred<CallTicket>()
        /**
         * Completes on the first events read, which shows the session has its ticket and is
         * following the call.
         */
        val watched = CompletableDeferred<Unit>()
        /**
         * Unlimited capacity means send never suspends the test; each events call takes the next
         * event in the order sent.
         */
        val events = Channel<CallEvent>(Channel.UNLIMITED)

        override suspend fun startCall(personId: String, readyGate: Boolean): CallTicket {
            posts += "start"
            started.complete(Unit)
            return ticket.await()
        }

        override suspend fun events(callId: String, after: String): CallEvent {
            watched.complete(Unit)
            return events.receive()
        }

        override suspend fun ended(callId: String, reason: String?) { posts += "ended $callId" }
        override suspend fun failed(callId: String, reason: String) { posts += "failed $callId" }
        override suspend fun ringing(callId: String) { posts += "ringing $callId" }
        override suspend fun answered(callId: String, readyGate: Boolean) { posts += "answered $callId" }
        override suspend fun ready(callId: String) { posts += "ready $callId" }
        /**
         * Suspends until cancelled, so the call never gets a media ticket and only the signalling
         * path is exercised.
         */
        override suspend fun mediaTicket(callId: String): MediaTicket = awaitCancellation()
    }

    private class Media : MediaPort {
        override suspend fun connect(url: String, token: String) {}
        override fun callLive() {}
        override fun rearmFirstFarSound() {}
        override fun openMic() {}
        override fun setMuted(muted: Boolean) {}
        override fun close() {}
        override fun setFarAudio(on: Boolean) {}
        override fun setHeld(held: Boolean) {}
        override var onFirstFarSound: () -> Unit = {}
        override var onFarAudioState: (Boolean, Boolean, Boolean, Boolean) -> Unit = { _, _, _, _ -> }
    }

    /** A recorder whose recordings take everything and keep nothing. */
    private class Recorder : CallRecorder {
        override fun begin(clock: CallClock, consent: RecordingConsent): RecordingHandle =
            object : RecordingHandle {
                override fun observe(observation: CallObservation) {}
                override fun end(reason: EndReason) {}
                override val me = PcmTap { _, _, _, _, _, _ -> }
                override val them = PcmTap { _, _, _, _, _, _ -> }
                override fun farConsent(agreed: Boolean, atEpochMs: Long) = true
                override fun stopTappedHere(atEpochMs: Long, atElapsedMs: Long) {}
                override fun micPaused(paused: Boolean) {}
                override fun onHealth(listener: HealthListener?) {}
                override fun onStopState(listener: StopListener?) {}
                override fun stopped() = false
            }

        override fun stopWithoutRecording(
            clock: CallClock, peerId: String, atEpochMs: Long, atElapsedMs: Long,
            observation: CallObservation?, listener: StopListener,
        ) {}

        override fun recoverInterrupted() {}
    }

    private val clock = object : ProbeClock {
        // The wall clock gives epoch milliseconds; the elapsed clock divides monotonic nanoseconds
        // by 1_000_000, so 2_500_000_000 ns reads as 2500 ms.
        override fun wallMs() = System.currentTimeMillis()
        override fun elapsedMs() = System.nanoTime() / 1_000_000
    }

    /**
     * Builds a caller session towards p1 with fixed answers for every agreement and recording
     * input: placement is agreed, consentRead never returns and every screen is HIDDEN.
     */
    private fun placing(api: Api, scope: CoroutineScope) = CallSession(
        CallSession.Role.CALLER, Person("p1", "Pat"), Me("m1", "Mo", false), api, Media(),
        object : Ringback {
            override fun start() {}
            override fun stop() {}
        },
        Recorder(),
        scope = scope, clock = clock,
        placementAgreement = { true }, agreementFailure = { "needs the agreement" },
        deferIncomingMedia = true, keepAtAnswer = false, agreementOwner = { null },
        neutralLineApproved = true, consentRead = { awaitCancellation() },
        consentContext = kotlin.coroutines.EmptyCoroutineContext,
        journalContext = kotlin.coroutines.EmptyCoroutineContext,
        screenOf = { _, _, _, _ -> RecordingScreen.HIDDEN }, cutoffs = CutoffSink.None,
        withdrawConsent = { true }, withdrawConsentStart = null, announceWithdrawal = {},
        keepSaving = { _, _ -> }, retrySaves = { true },
    )

    private fun placedCall(body: suspend CoroutineScope.(Api, CallSession) -> Unit) = runBlocking {
        // The session runs on this test's own thread, so each step happens in the order written.
        val scope = CoroutineScope(SupervisorJob() + coroutineContext[ContinuationInterceptor]!!)
        val api = Api()
        try {
            // The timeout turns a wait that never ends, such as a deferred left incomplete, into a
            // test failure instead of a hung build.
            withTimeout(10_000) { body(api, placing(api, scope)) }
        } finally {
            // Cancelling in finally ends the coroutines the session left suspended, such as an
            // events read, whether the body passed or threw.
            scope.cancel()
        }
    }

    @Test
    fun hangUpWhileDialingTellsTheSwitchboardEndedOnce() = placedCall { api, session ->
        val dialing = async { session.prepareDial() }
        api.started.await()
        session.hangUp()
        // The second hang-up must add no post of its own.
        session.hangUp()
        // The ticket only arrives after the hang-up, so the session learns the id c1 after being
        // cancelled; it must still post ended c1 once, and prepareDial must return false.
        api.ticket.complete(CallTicket("c1", "wss://media", "token"))
        assertFalse(dialing.await())
        session.closed.await()
        assertEquals(listOf("start", "ended c1"), api.posts)
        // The cast fails the test if the phase is anything but Ended.
        val end = session.ui.value.phase as CallPhase.Ended
        assertEquals(EndKind.CANCELLED_HERE, end.kind)
    }

    @Test
    fun hangUpOnAPlacedCallTellsTheSwitchboardEndedOnce() = placedCall { api, session ->
        api.ticket.complete(CallTicket("c2", "wss://media", "token"))
        session.dial()
        api.watched.await()
        session.hangUp()
        session.hangUp()
        session.closed.await()
        assertEquals(listOf("start", "ended c2"), api.posts)
        assertTrue(session.isOver())
    }

    @Test
    fun anEndReportedByTheSwitchboardIsNotToldBack() = placedCall { api, session ->
        api.ticket.complete(CallTicket("c3", "wss://media", "token"))
        session.dial()
        api.events.send(CallEvent("ringing", "Ringing Pat", null, true, false, null, null, null))
        // The switchboard reports the end itself, here with the text Pat declined.
        api.events.send(CallEvent("ended", "Pat declined.", null, false, true, null, null, null))
        session.closed.await()
        // Hanging up after the session has closed must post nothing, so the list stays at start
        // alone.
        session.hangUp()
        assertEquals(listOf("start"), api.posts)
        val end = session.ui.value.phase as CallPhase.Ended
        assertEquals(EndKind.DECLINED_THERE, end.kind)
        assertEquals("Pat declined.", end.text)
    }
}
