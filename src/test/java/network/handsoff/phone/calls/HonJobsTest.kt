/*
 * Runs each calls/ job through the app's Hon object under Robolectric, with the Switchboard host
 * creating far people, invites, rings and ends. The setup starts the host, initialises Hon and
 * signs out any identity left from an earlier test. Each test therefore begins signed out, and its
 * first far() pairing is what signs this phone in. until polls a condition while idling the main
 * looper, so work that Hon posts to the main thread keeps advancing. The tests cover pairing and
 * sign-in, the people list, ring registration and takeover, call history, the support and crash
 * outbox, do-not-disturb refusals and sign-out.
 */
package network.handsoff.phone.calls

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import network.handsoff.phone.NoticeChannels
import network.handsoff.phone.hostStart
import network.handsoff.phone.seams.CredentialSnapshot
import network.handsoff.phone.seams.DeviceCredentials
import network.handsoff.phone.core.SupportStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.switchboard.Switchboard

/** Each job of calls/ through Hon as the app builds it, against the switchboard stand-in. */
@RunWith(RobolectricTestRunner::class)
class HonJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun start() {
        hostStart(app)
        Hon.init(app)
        // Hon can still be signed in from an earlier test; signing out first keeps each test
        // independent of the order in which tests run.
        if (Hon.identity.signedIn) Hon.signOutForTest()
    }

    private fun host(path: String, body: Map<String, Any?>? = null) = Switchboard.host(path, body) as Map<*, *>

    /** A far person made by the host; when [pair] this phone pairs with them by their invite code. */
    private fun far(name: String, pair: Boolean = true): String {
        val id = host("people", mapOf("name" to name))["id"] as String
        if (pair) {
            val code = host("invite", mapOf("person" to id))["code"] as String
            // The host's code goes through InviteCode.forRequest as a typed code would; the result
            // is put in the assertion message so a failed pairing shows why.
            val result = runBlocking { Hon.pairingFlow().pairByCode(InviteCode.forRequest(code)!!, "Bob") }
            assertTrue("$result", result is PairResult.Ok)
        }
        return id
    }

    private fun me() = Hon.identity.me()!!.id

    /**
     * The deadline is ten seconds; each round idles the main looper and sleeps 20 ms, which gives
     * roughly 500 rounds before failing with timed out and the given name.
     */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun pairsSignsInAcceptsAnInviteAndSharesALink() = runBlocking {
        val ann = far("Ann")
        assertTrue(Hon.identity.signedIn)
        val bob = me()
        // Signed in, a second invite is accepted for the same person.
        val cat = host("people", mapOf("name" to "Cat"))["id"] as String
        val typed = (host("invite", mapOf("person" to cat))["code"] as String).lowercase()
        // A lower-cased code is still accepted once normalised; newDevice is false because this
        // phone was already signed in.
        val accepted = Hon.pairingFlow().pairByCode(InviteCode.forRequest(typed)!!, "ignored") as PairResult.Ok
        assertEquals(cat, accepted.with.id)
        assertFalse(accepted.newDevice)
        // The link this phone shares is spent by the far phone.
        val shared = Hon.client.invite()
        // The link is the text after the first colon and space on the first line of the shared
        // invite.
        val link = shared.lines().first().substringAfter(": ")
        val code = DeviceSignIn.inviteCodeFromLink(Intent.ACTION_VIEW, link)!!
        val dan = far("Dan", pair = false)
        // Dan spends this phone's code at the host, so Dan becomes a contact without pairing
        // through far().
        host("accept", mapOf("person" to dan, "code" to code))
        // A device code signs a new phone in as the same person.
        val device = host("device-code", mapOf("person" to bob))["code"] as String
        Hon.signOutForTest()
        // The fresh device code signs the phone back in as Bob, and the people list read from the
        // switchboard still holds all three contacts.
        assertEquals(ClaimResult.OK, Hon.pairingFlow().signInByCode(device))
        assertEquals(bob, me())
        assertEquals(setOf(ann, cat, dan), Hon.client.people().map { it.id }.toSet())
    }

    @Test fun readsAndRefreshesThePeopleList() = runBlocking {
        val ann = far("Ann")
        assertTrue(Hon.refreshPeople())
        assertEquals(listOf(ann), Hon.people.value.map { it.id })
        val eve = far("Eve")
        assertTrue(Hon.refreshPeople())
        assertEquals(setOf(ann, eve), Hon.people.value.map { it.id }.toSet())
        // The complete list is kept, so it shows before the next read.
        assertEquals(setOf(ann, eve), PeopleCache(Hon.settings, "people.kept").load().map { it.id }.toSet())
    }

    @Test fun registersForRingsTakesRingingOverAndReportsTheAlertSetting() = runBlocking {
        val ann = far("Ann")
        Hon.onToken("tok-here")
        // onToken sends the push token; until waits for the switchboard to confirm that this phone
        // rings.
        until("rings here") { Hon.ringRegistration.value == RingRegistration.Rings }
        // Another phone of the same person takes ringing over; this phone is then told so.
        val code = host("device-code", mapOf("person" to me()))["code"] as String
        // Claiming a device code for the same person yields a second device token, which
        // otherClient sends as a Bearer credential.
        val token = Hon.client.claim(code).deviceToken
        val otherClient = SwitchboardClient(object : DeviceCredentials {
            override fun snapshot() = CredentialSnapshot(Hon.switchboardUrl(), "Bearer $token", null)
        })
        // With takeover set, the second device becomes the one that rings.
        assertEquals(RingingState.RINGS_HERE, otherClient.registerPush("tok-other", takeover = true))
        // Sending the same token again makes this phone learn that another device now rings.
        Hon.onToken("tok-here")
        until("another rings") { Hon.ringRegistration.value == RingRegistration.AnotherDeviceRings }
        Hon.ringOnThisPhone("tok-here")
        until("taken over") { Hon.ringRegistration.value == RingRegistration.Rings }
        // With alerts allowed a missed call is pushed; once notifications are off it is this phone's to show.
        val callId = host("ring", mapOf("person" to ann, "to" to me()))["callId"] as String
        // A false claim means the switchboard keeps the missed-call alert for itself; until polls
        // because the alert setting may still be in flight.
        until("alert on") { !runBlocking { Hon.client.claimLocalMissed(callId, DO_NOT_DISTURB) } }
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // With notifications turned off through the shadow, Hon reports the change, and the claim
        // then returns true: the missed call is this phone's to show.
        Hon.notificationPermissionMayHaveChanged()
        until("alert off") { runBlocking { Hon.client.claimLocalMissed(callId, DO_NOT_DISTURB) } }
    }

    @Test fun readsMarksAndClearsCallHistory() = runBlocking {
        val ann = far("Ann")
        val callId = host("ring", mapOf("person" to ann, "to" to me()))["callId"] as String
        host("end", mapOf("person" to ann))
        // The observation's time is in seconds, as a fractional value from milliseconds divided by
        // 1000.0.
        CallHistoryRuntime.observations(app).add(me(), RingObservation(callId, "rang", System.currentTimeMillis() / 1000.0, null))
        val history = CallHistory(Hon.client, CallHistoryRuntime.observations(app), { Hon.identity.me()?.id.orEmpty() })
        history.refresh()
        assertEquals(listOf(callId), history.records.value.map { it.id })
        // The refresh sends the pending rang observation, which the host records against the call,
        // and empties the local pending list.
        assertEquals(listOf("rang"), (host("call?call=$callId")["observed"] as List<*>).map { (it as Map<*, *>)["event"] })
        assertTrue(CallHistoryRuntime.observations(app).pending(me()).isEmpty())
        history.clear()
        // A refresh after clear still reads nothing.
        history.refresh()
        assertTrue(history.records.value.isEmpty())
    }

    @Test fun filesHoldsAndResendsSupportAndCrashReports() = runBlocking {
        // Signed out, a ring report waits on the phone; signed in, it is sent.
        Hon.reportOutside("outside:ring||", "ring")
        until("held") { Hon.outbox.pending.isNotEmpty() }
        val ref = Hon.support.lastOutsideId()!!
        assertEquals(SupportStatus.Queued, Hon.outbox.status(ref))
        far("Ann")
        Hon.sendWaitingSupport()
        assertEquals(SupportStatus.Received, Hon.outbox.status(ref))
        // A crash the handler kept is collected and sent as a report.
        val pending = File(app.noBackupFilesDir, CrashReports.PENDING_DIR)
        // Calling uncaughtException directly makes the handler write a pending crash file without
        // ending the test thread.
        CrashReports.handler(pending, "0.6.0", "Android 15", { System.currentTimeMillis() }, null)
            .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        // The reports use their own directory, the signed-in state as their gate, and
        // supportOrRefuse as their sender.
        val reports = CrashReports(File(app.filesDir, "crash-test"), { Hon.identity.signedIn }, { supportOrRefuse(it) })
        collectCrashReports(app, reports)
        // Done once no report is pending and the handler's directory is empty.
        until("crash sent") { !reports.hasPending() && pending.list().isNullOrEmpty() }
    }

    @Test fun aRingRefusedByDoNotDisturbBecomesALocalMissedNotice() = runBlocking {
        val ann = far("Ann")
        val callId = host("ring", mapOf("person" to ann, "to" to me()))["callId"] as String
        val nm = app.getSystemService(NotificationManager::class.java)
        // INTERRUPTION_FILTER_NONE silences everything, so RingFilter classifies the missed-call
        // channel as SILENCED_BY_FILTER.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
        assertEquals(RingEntry.SILENCED_BY_FILTER, RingFilter.entry(PlatformDndReads(nm, NoticeChannels.missed.id)))
        // The refusal marks the call as missed locally on the host and posts a notice titled
        // Missed call from Ann.
        Hon.focusRefusal.refuse(callId, "Ann")
        assertEquals(DO_NOT_DISTURB, host("call?call=$callId")["missedLocal"])
        assertTrue(shadowOf(nm).allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Missed call from Ann" })
    }

    @Test fun signOutClearsEverythingAndTellsTheSwitchboard() = runBlocking {
        val ann = far("Ann")
        Hon.onToken("tok-out")
        val callId = host("ring", mapOf("person" to ann, "to" to me()))["callId"] as String
        until("alert on") { !runBlocking { Hon.client.claimLocalMissed(callId, DO_NOT_DISTURB) } }
        assertTrue(Hon.refreshPeople())
        // The credentials are captured before sign-out so the switchboard can still be asked about
        // this token afterwards.
        val old = Hon.identity.credentials.snapshot()
        // signOut runs on Hon.scope while until idles the main looper, so any of its steps posted
        // to the main thread can complete.
        val done = Hon.scope.launch { Hon.signOut() }
        until("signed out") { done.isCompleted }
        assertFalse(Hon.identity.signedIn)
        assertTrue(Hon.people.value.isEmpty())
        // Sign-out clears the kept people list, the last sent push token, the ring registration
        // and the summaries.
        assertNull(Hon.settings.get("people.kept"))
        assertNull(Hon.push.lastSentToken())
        assertEquals(RingRegistration.Unknown, Hon.ringRegistration.value)
        assertTrue(Hon.summaries.rows.value.isEmpty())
        // The switchboard was told: a missed call is no longer pushed to this phone's token.
        val oldClient = SwitchboardClient(object : DeviceCredentials { override fun snapshot() = old })
        // A true claim under the old credentials shows the switchboard no longer pushes missed
        // calls to this phone's token.
        assertTrue(oldClient.claimLocalMissed(callId, DO_NOT_DISTURB))
    }
}
